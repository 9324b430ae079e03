/*
 * Identifies the live render preview of a task by its id, plus keys for its render frame and
 * progress, with an optional farm id.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 实时预览请求实体
 */
@Data
@Schema(name = "实时预览请求实体")
public class PreviewRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "任务ID")
    @NotNull
    private Long id;

    @Schema(description = "渲染帧")
    @NotBlank
    private String renderFrameKey;

    @Schema(description = "渲染进度")
    @NotBlank
    private String progressKey;

    /**
     * This field has no constraint, so it may still be null after validation.
     */
    @Schema(description = "农场id")
    private Integer farmId;
}
