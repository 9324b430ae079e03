package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Has no fields; every instance equals every other one and hashCode is the constant 1.
 */
@Schema(name = "删除云转模下载文件记录返回实体")
public class ModelDownloadFileDelResponse implements Serializable {
    /**
     * Changing this ID makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    public ModelDownloadFileDelResponse() { }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ModelDownloadFileDelResponse)) return false;
        final ModelDownloadFileDelResponse other = (ModelDownloadFileDelResponse) o;
        if (!other.canEqual((Object) this)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ModelDownloadFileDelResponse;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        return result;
    }

    @Override
    public String toString() {
        return "ModelDownloadFileDelResponse()";
    }
}
