package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * No fields: all instances are equal to one another and every one hashes to 1.
 */
@Schema(name = "下载日志文件返回实体")
public class DownloadLogFileResponse implements Serializable {
    /**
     * Kept constant so serialized instances from earlier builds still load.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DownloadLogFileResponse)) return false;
        final DownloadLogFileResponse other = (DownloadLogFileResponse) o;
        if (!other.canEqual((Object) this)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DownloadLogFileResponse;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        return result;
    }

    @Override
    public String toString() {
        return "DownloadLogFileResponse()";
    }
}
