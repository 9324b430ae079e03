/*
 * Holds the four strings a client sends to download a model file; Lombok @Data supplies accessors,
 * equals, hashCode and toString.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 下载模型文件请求实体
 */
@Data
@Schema(name = "下载模型文件请求实体")
public class ModelDownloadRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "模型名称")
    @NotBlank
    private String modelName;

    @Schema(description = "模型类型")
    @NotBlank
    private String modelType;

    @Schema(description = "模型下载地址")
    @NotBlank
    private String downloadUrl;

    @Schema(description = "模型icon地址")
    @NotBlank
    private String iconUrl;
}
