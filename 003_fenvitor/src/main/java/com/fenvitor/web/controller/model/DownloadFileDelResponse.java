package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Carries no fields, so any two instances compare equal and hashCode is always 1, whatever was set
 * up around it.
 */
@Schema(name = "删除下载文件记录返回实体")
public class DownloadFileDelResponse implements Serializable {
    /**
     * Fixed ID; changing it breaks deserialization of instances written before.
     */
    private static final long serialVersionUID = 1L;

    public DownloadFileDelResponse() { }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DownloadFileDelResponse)) return false;
        final DownloadFileDelResponse other = (DownloadFileDelResponse) o;
        if (!other.canEqual((Object) this)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DownloadFileDelResponse;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        return result;
    }

    @Override
    public String toString() {
        return "DownloadFileDelResponse()";
    }
}
