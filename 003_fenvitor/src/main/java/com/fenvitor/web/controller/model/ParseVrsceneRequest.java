/*
 * Request body naming the vrscene file to parse; NotBlank rejects a path that is null, empty or
 * only whitespace.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 解析vrscene请求实体
 */
@Data
@Schema(name = "解析vrscene请求实体")
public class ParseVrsceneRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "vrscene文件路径")
    @NotBlank
    private String filePath;
}
