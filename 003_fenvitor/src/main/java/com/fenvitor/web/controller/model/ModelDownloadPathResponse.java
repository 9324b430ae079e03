/*
 * Response body that returns one local directory, as a string path, for a model download record.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 查询模型下载目录返回实体
 */
@Data
@Schema(name = "查询模型下载目录返回实体")
public class ModelDownloadPathResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "本地目录")
    private String filePath;
}
