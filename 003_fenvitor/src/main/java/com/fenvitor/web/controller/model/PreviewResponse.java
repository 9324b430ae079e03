/*
 * Returns the current render frame and progress of a task as strings, built either empty or with
 * both values at once.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 实时预览返回实体
 */
@Data
@Schema(name = "实时预览返回实体")
public class PreviewResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "渲染帧")
    private String renderFrame;

    @Schema(description = "渲染进度")
    private String progress;

    /**
     * Declaring the two-argument constructor removes the implicit default one, so this keeps
     * no-argument construction available.
     */
    public PreviewResponse() {
    }

    public PreviewResponse(String renderFrame, String progress) {
        this.renderFrame = renderFrame;
        this.progress = progress;
    }

}
