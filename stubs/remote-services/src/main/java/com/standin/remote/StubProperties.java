// Stand-in: settings of the stand-in remote services (prefix "stub").
package com.standin.remote;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "stub")
public class StubProperties {

    /** Folder holding every stored file and state.json. */
    private String root = "./stub-data";
    /** Platform auth token that the platform calls must carry. */
    private String authToken = "dev-token";
    /** Base URL handed out in addresses; blank means computed from the request. */
    private String publicUrl = "";
    /** Farm this stand-in plays. */
    private Integer farmId = 1;
    /** User that owns the auth token. */
    private String userId = "1";
    private Isp isp = new Isp();
    private Platform platform = new Platform();

    public String getRoot() { return root; }
    public void setRoot(String root) { this.root = root; }
    public String getAuthToken() { return authToken; }
    public void setAuthToken(String authToken) { this.authToken = authToken; }
    public String getPublicUrl() { return publicUrl; }
    public void setPublicUrl(String publicUrl) { this.publicUrl = publicUrl; }
    public Integer getFarmId() { return farmId; }
    public void setFarmId(Integer farmId) { this.farmId = farmId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public Isp getIsp() { return isp; }
    public void setIsp(Isp isp) { this.isp = isp; }
    public Platform getPlatform() { return platform; }
    public void setPlatform(Platform platform) { this.platform = platform; }

    /** Values the platform hands out that no request determines. */
    public static class Platform {
        /** Download threads (DownloadTaskNumResponse.count). */
        private Integer downloadThreads = 4;
        /** Download part size in MB (DownloadTaskNumResponse.shard). */
        private Integer downloadShardMb = 10;
        /** Largest max file in GB (PluginListQueryResponse.size). */
        private Integer maxFileSizeGb = 100;
        /** Upload white list flag, 0 or 1 (PluginListQueryResponse.uploadWhitelist). */
        private Integer uploadWhitelist = 0;
        /** Status of the farm (FarmToken.status): 70 enabled, any other takes the farm down. */
        private Integer farmStatus = 70;

        public Integer getDownloadThreads() { return downloadThreads; }
        public void setDownloadThreads(Integer downloadThreads) { this.downloadThreads = downloadThreads; }
        public Integer getDownloadShardMb() { return downloadShardMb; }
        public void setDownloadShardMb(Integer downloadShardMb) { this.downloadShardMb = downloadShardMb; }
        public Integer getMaxFileSizeGb() { return maxFileSizeGb; }
        public void setMaxFileSizeGb(Integer maxFileSizeGb) { this.maxFileSizeGb = maxFileSizeGb; }
        public Integer getUploadWhitelist() { return uploadWhitelist; }
        public void setUploadWhitelist(Integer uploadWhitelist) { this.uploadWhitelist = uploadWhitelist; }
        public Integer getFarmStatus() { return farmStatus; }
        public void setFarmStatus(Integer farmStatus) { this.farmStatus = farmStatus; }
    }

    public static class Isp {
        private List<Range> ranges = new ArrayList<>();

        public List<Range> getRanges() { return ranges; }
        public void setRanges(List<Range> ranges) { this.ranges = ranges; }
    }

    /** One address range with the operator record answered for it. */
    public static class Range {
        private String cidr;
        private String isp = "";
        private String org = "";
        private String as = "";

        public String getCidr() { return cidr; }
        public void setCidr(String cidr) { this.cidr = cidr; }
        public String getIsp() { return isp; }
        public void setIsp(String isp) { this.isp = isp; }
        public String getOrg() { return org; }
        public void setOrg(String org) { this.org = org; }
        public String getAs() { return as; }
        public void setAs(String as) { this.as = as; }
    }
}
