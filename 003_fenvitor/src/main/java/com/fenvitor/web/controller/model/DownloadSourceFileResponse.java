package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Holds no state, so equals is true between any two instances and hashCode always returns 1.
 */
@Schema(name = "下载源文件返回实体")
public class DownloadSourceFileResponse implements Serializable {
    /**
     * Kept constant so earlier serialized instances remain readable.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DownloadSourceFileResponse)) return false;
        final DownloadSourceFileResponse other = (DownloadSourceFileResponse) o;
        if (!other.canEqual((Object) this)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DownloadSourceFileResponse;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        return result;
    }

    @Override
    public String toString() {
        return "DownloadSourceFileResponse()";
    }
}
