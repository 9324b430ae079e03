/*
 * Empty serializable result for a model download; with no fields, Lombok @Data adds only equals,
 * hashCode and toString.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 下载模型文件返回实体
 */
@Data
@Schema(name = "下载模型文件返回实体")
public class ModelDownloadResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

}
