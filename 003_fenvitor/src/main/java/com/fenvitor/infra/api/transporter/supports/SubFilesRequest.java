/*
 * Builds E/transporter/resource/sub-files?path=P to list a resource directory on a transporter at
 * endpoint E.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * 资源子文件列表请求体
 */
@Data
public class SubFilesRequest {

    /**
     * Directory relative to the resource root.
     */
    private String path;

    public String url(String endpoint) {
        return String.format("%s/transporter/resource/sub-files?path=%s", endpoint, path);
    }

}
