/*
 * Request body that names, by a required Long id, the task list entry whose thumbnail is wanted.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 缩略图请求实体
 */
@Data
@Schema(name = "缩略图请求实体")
public class ThumbnailRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "任务列表上的id")
    @NotNull
    private Long id;
}
