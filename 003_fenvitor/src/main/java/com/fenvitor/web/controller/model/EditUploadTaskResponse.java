package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Holds no state: every instance equals every other and hashCode is always 1.
 */
@Schema(name = "编辑上传任务返回实体")
public class EditUploadTaskResponse {
    public EditUploadTaskResponse() { }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof EditUploadTaskResponse)) return false;
        final EditUploadTaskResponse other = (EditUploadTaskResponse) o;
        // Still asks canEqual, so a subclass can refuse equality with this type.
        if (!other.canEqual((Object) this)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof EditUploadTaskResponse;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        return result;
    }

    @Override
    public String toString() {
        return "EditUploadTaskResponse()";
    }
}
