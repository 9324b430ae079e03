/*
 * Names the resource directory to create and builds its URL, E/transporter/resource/mkdir for
 * endpoint E.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * 创建资源目录请求体, sent as the JSON body of a POST.
 */
@Data
public class MkdirResourceFileRequest {

    private String path;

    public String url(String endpoint) {
        return String.format("%s/transporter/resource/mkdir", endpoint);
    }

}
