package com.fenvitor.infra.api.transporter.supports;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;

/**
 * Envelope of every transporter reply: {@code {"code": 200, "message": "...", "data": ...}}.
 * Only code 200 counts as success; data holds the reply type of the call.
 *
 * <p>The transporter paths, all relative to the transporter endpoint (each request class builds
 * its own URL in {@code url(endpoint)}). Every call carries the JWT in the X-JWT-TOKEN header.
 * Query values are put in as they are: TransporterApi passes the URL as a String template, so
 * RestTemplate encodes it once itself (a pre-encoded value would be encoded a second time).
 * <table>
 * <tr><th>call</th><th>method</th><th>path</th><th>query / body</th><th>data</th></tr>
 * <tr><td>networkConnect</td><td>GET</td><td>/user/network/connect</td><td>-</td><td>FarmNetworkConnectResponse {connected}</td></tr>
 * <tr><td>subFiles</td><td>GET</td><td>/transporter/resource/sub-files</td><td>?path=</td><td>List&lt;FileMode&gt; [{name, path, size, dir}]</td></tr>
 * <tr><td>delete</td><td>PUT</td><td>/transporter/resource/delete</td><td>body DeleteResourceFileRequest {paths: [String]}</td><td>DeleteResourceFileResponse {}</td></tr>
 * <tr><td>mkdir</td><td>POST</td><td>/transporter/resource/mkdir</td><td>body MkdirResourceFileRequest {path}</td><td>MkdirResourceFileResponse {}</td></tr>
 * <tr><td>stat</td><td>GET</td><td>/transporter/resource/stat</td><td>?path=</td><td>StatResourceFileResponse {path, exists, dir, size}</td></tr>
 * <tr><td>exists</td><td>PUT</td><td>/transporter/resource/exists</td><td>body ExistsResourceFilesRequest {num, metaList: [{hash, size, path}]}</td><td>ExistsResourceFilesResponse {hashSet: [String]}</td></tr>
 * <tr><td>overview</td><td>POST</td><td>/transporter/resource/overview</td><td>body OverviewRequest {num, totalCount, totalSize}</td><td>any (dropped)</td></tr>
 * <tr><td>uploadPlan</td><td>POST</td><td>/transporter/resource/plan</td><td>body ResourcePlanRequest {num, paths: [String]}</td><td>ResourcePlanResponse {} (dropped)</td></tr>
 * <tr><td>resultFileDetail</td><td>GET</td><td>/transporter/result/attribute</td><td>?id=</td><td>ResultFileAttributeBean {id, name, path, size}</td></tr>
 * <tr><td>subResultFiles</td><td>GET</td><td>/transporter/result/sub-files</td><td>?groupId=&amp;path=</td><td>List&lt;ResultFileModelBean&gt;</td></tr>
 * <tr><td>findResultFilesByJobId</td><td>GET</td><td>/transporter/result/files/job</td><td>?groupId=&amp;jobId=&amp;type=</td><td>List&lt;ResultFileModelBean&gt;</td></tr>
 * <tr><td>findResultFilesByGroupId</td><td>GET</td><td>/transporter/result/files/group</td><td>?groupId=&amp;id=&amp;count= (files with id &gt; id, by ascending id, at most count)</td><td>List&lt;ResultFileModelBean&gt;</td></tr>
 * <tr><td>downloaded</td><td>PUT</td><td>/transporter/result/downloaded</td><td>body DownloadedResultFilesRequest {groupId, ids: [Long]}</td><td>ResourcePlanResponse {} (dropped)</td></tr>
 * </table>
 * ResultFileModelBean is {id, name, path, size, storage, isDownload, preSignedUrl}.
 */
@Data
public class TransporterResult<T> {

    public static final int SUCCESS_CODE = 200;

    private Integer code;

    private String message;

    private T data;

    /**
     * Not a JSON property: derived from code only.
     */
    @JsonIgnore
    public boolean isSuccessful() {
        return code != null && code == SUCCESS_CODE;
    }
}
