/*
 * Request body naming a task list entry by a required Long; unlike its sibling requests the field
 * is called taskId, so the JSON key is taskId.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 获取结果文件路径请求实体
 */
@Data
@Schema(name = "获取结果文件路径请求实体")
public class ResultFilePathRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "任务列表上的id")
    @NotNull
    private Long taskId;
}
