/*
 * Builds E/transporter/resource/stat?path=P to ask a transporter about one resource path.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * 资源文件信息请求体
 */
@Data
public class StatResourceFileRequest {

    private String path;

    public String url(String endpoint) {
        return String.format("%s/transporter/resource/stat?path=%s", endpoint, path);
    }

}
