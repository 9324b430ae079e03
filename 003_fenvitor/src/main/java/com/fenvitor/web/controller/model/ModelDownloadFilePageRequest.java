package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

/**
 * The limits below hold only when a Bean Validation validator checks this object; the constructor
 * and setters accept any value.
 */
@Schema(name = "文件列表返回实体")
public class ModelDownloadFilePageRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    @Min(value = 5, message = "每页显示条数最少5条")
    @Max(value = 100, message = "每页显示条数最多100条")
    @Schema(description = "每页显示条数")
    @NotNull
    private Long pageSize;

    /**
     * No upper bound here, so a page past the last one still validates.
     */
    @Min(value = 1, message = "页号从 1 开始")
    @Schema(description = "页号")
    @NotNull
    private Long pageIndex;

    /**
     * Optional; null is accepted and carries no constraint.
     */
    @Schema(description = "模型名称")
    private String modelName;

    public Long getPageSize() {
        return pageSize;
    }

    public Long getPageIndex() {
        return pageIndex;
    }

    public String getModelName() {
        return modelName;
    }

    public void setPageSize(final Long pageSize) {
        this.pageSize = pageSize;
    }

    public void setPageIndex(final Long pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setModelName(final String modelName) {
        this.modelName = modelName;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ModelDownloadFilePageRequest)) return false;
        final ModelDownloadFilePageRequest other = (ModelDownloadFilePageRequest) o;
        if (!other.canEqual((Object) this)) return false;
        // All three fields must match; Long values are compared by value, not identity.
        final Object this$pageSize = this.getPageSize();
        final Object other$pageSize = other.getPageSize();
        if (this$pageSize == null ? other$pageSize != null : !this$pageSize.equals(other$pageSize)) return false;
        final Object this$pageIndex = this.getPageIndex();
        final Object other$pageIndex = other.getPageIndex();
        if (this$pageIndex == null ? other$pageIndex != null : !this$pageIndex.equals(other$pageIndex)) return false;
        final Object this$modelName = this.getModelName();
        final Object other$modelName = other.getModelName();
        if (this$modelName == null ? other$modelName != null : !this$modelName.equals(other$modelName)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ModelDownloadFilePageRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $pageSize = this.getPageSize();
        // Long hashes by value: pageSize 10, pageIndex 1 and a null name give 69, 4072, then
        // 240291.
        result = result * PRIME + ($pageSize == null ? 43 : $pageSize.hashCode());
        final Object $pageIndex = this.getPageIndex();
        result = result * PRIME + ($pageIndex == null ? 43 : $pageIndex.hashCode());
        final Object $modelName = this.getModelName();
        result = result * PRIME + ($modelName == null ? 43 : $modelName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ModelDownloadFilePageRequest(pageSize=" + this.getPageSize() + ", pageIndex=" + this.getPageIndex() + ", modelName=" + this.getModelName() + ")";
    }
}
