package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Reply listing upload file progress. It is not Serializable, unlike the other replies here.
 */
@Schema(name = "云转模上传文件进度返回实体")
public class CloudModelUploadFileProgressResponse {

    @Schema(name = "uploadFileModel", description = "上传文件信息")
    private List<UploadFileModel> uploadFileModels;

    public List<UploadFileModel> getUploadFileModels() {
        return uploadFileModels;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list alter equals and
     * hashCode.
     */
    public void setUploadFileModels(List<UploadFileModel> uploadFileModels) {
        this.uploadFileModels = uploadFileModels;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CloudModelUploadFileProgressResponse)) return false;
        final CloudModelUploadFileProgressResponse other = (CloudModelUploadFileProgressResponse) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$uploadFileModels = this.getUploadFileModels();
        final Object other$uploadFileModels = other.getUploadFileModels();
        // List equality goes element by element in order, so the same files in another order
        // compare unequal.
        if (this$uploadFileModels == null ? other$uploadFileModels != null : !this$uploadFileModels.equals(other$uploadFileModels)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CloudModelUploadFileProgressResponse;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $uploadFileModels = this.getUploadFileModels();
        // A null list hashes to 1 * 59 + 43 = 102.
        result = result * PRIME + ($uploadFileModels == null ? 43 : $uploadFileModels.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "CloudModelUploadFileProgressResponse(uploadFileModels=" + this.getUploadFileModels() + ")";
    }
}
