/*
 * Serializable response with no fields, named by its schema as the reply to downloading a log
 * file.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serializable;

@Data
@Schema(name = "下载日志文件返回实体")
public class DownloadLogFileResponse implements Serializable {
    private static final long serialVersionUID = 1L;
}
