package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Mutable bean whose every field feeds equals and hashCode; changing a field while an instance is
 * a hash map key or set member makes it unfindable.
 */
@Schema(name = "配置信息返回实体")
public class ConfigResponse implements Serializable {
    /**
     * Changing this ID makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Documented as 0 or 1, but nothing here enforces it; null and any other integer are stored as
     * given.
     */
    @Schema(description = "是否开启自定义插件 0：否，1：是")
    private Integer customProjectEn;

    @Schema(description = "默认渲染器")
    private String projectManager;

    @Schema(description = "自定义插件")
    private String projectManager2;

    @Schema(description = "输出目录")
    private String resultDir;

    /**
     * The two documented values are not checked here, and equals compares them case-sensitively,
     * so "resultdir" differs from "ResultDir".
     */
    @Schema(description = "路径类型 ResultDir：客户端设置结果路径，FileDir：文件内设置出图路径")
    private String resultDirType;

    public ConfigResponse() { }

    public Integer getCustomProjectEn() {
        return customProjectEn;
    }

    public String getProjectManager() {
        return projectManager;
    }

    public String getProjectManager2() {
        return projectManager2;
    }

    public String getResultDir() {
        return resultDir;
    }

    public String getResultDirType() {
        return resultDirType;
    }

    public void setCustomProjectEn(final Integer customProjectEn) {
        this.customProjectEn = customProjectEn;
    }

    public void setProjectManager(final String projectManager) {
        this.projectManager = projectManager;
    }

    public void setProjectManager2(final String projectManager2) {
        this.projectManager2 = projectManager2;
    }

    public void setResultDir(final String resultDir) {
        this.resultDir = resultDir;
    }

    public void setResultDirType(final String resultDirType) {
        this.resultDirType = resultDirType;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ConfigResponse)) return false;
        final ConfigResponse other = (ConfigResponse) o;
        // Asking the other side's canEqual lets a subclass refuse equality, which keeps equals
        // symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$customProjectEn = this.getCustomProjectEn();
        final Object other$customProjectEn = other.getCustomProjectEn();
        // Two nulls count as equal; null against a value never does.
        if (this$customProjectEn == null ? other$customProjectEn != null : !this$customProjectEn.equals(other$customProjectEn)) return false;
        final Object this$projectManager = this.getProjectManager();
        final Object other$projectManager = other.getProjectManager();
        if (this$projectManager == null ? other$projectManager != null : !this$projectManager.equals(other$projectManager)) return false;
        final Object this$projectManager2 = this.getProjectManager2();
        final Object other$projectManager2 = other.getProjectManager2();
        if (this$projectManager2 == null ? other$projectManager2 != null : !this$projectManager2.equals(other$projectManager2)) return false;
        final Object this$resultDir = this.getResultDir();
        final Object other$resultDir = other.getResultDir();
        if (this$resultDir == null ? other$resultDir != null : !this$resultDir.equals(other$resultDir)) return false;
        final Object this$resultDirType = this.getResultDirType();
        final Object other$resultDirType = other.getResultDirType();
        if (this$resultDirType == null ? other$resultDirType != null : !this$resultDirType.equals(other$resultDirType)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ConfigResponse;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $customProjectEn = this.getCustomProjectEn();
        // Each field folds in as result * 59 + hash, with 43 for null; all nulls give 1, 102,
        // 6061, 357642, 21100921, 1244954382.
        result = result * PRIME + ($customProjectEn == null ? 43 : $customProjectEn.hashCode());
        final Object $projectManager = this.getProjectManager();
        result = result * PRIME + ($projectManager == null ? 43 : $projectManager.hashCode());
        final Object $projectManager2 = this.getProjectManager2();
        result = result * PRIME + ($projectManager2 == null ? 43 : $projectManager2.hashCode());
        final Object $resultDir = this.getResultDir();
        result = result * PRIME + ($resultDir == null ? 43 : $resultDir.hashCode());
        final Object $resultDirType = this.getResultDirType();
        result = result * PRIME + ($resultDirType == null ? 43 : $resultDirType.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ConfigResponse(customProjectEn=" + this.getCustomProjectEn() + ", projectManager=" + this.getProjectManager() + ", projectManager2=" + this.getProjectManager2() + ", resultDir=" + this.getResultDir() + ", resultDirType=" + this.getResultDirType() + ")";
    }
}
