/*
 * Request body carrying the model download path to store; it declares no constraint, so a null or
 * blank path passes validation.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 存储模型库设置请求实体
 */
@Data
@Schema(name = "存储模型库设置请求实体")
public class SaveModelSettingsRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "模型下载路径")
    private String downloadPath;
}
