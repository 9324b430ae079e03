/*
 * Tells whether a resource path exists and is a directory, and gives its size.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * 资源文件信息响应体
 */
@Data
public class StatResourceFileResponse {

    private String path;

    private Boolean exists;

    private Boolean dir;

    private Long size;

}
