/*
 * Identifies a task-list entry by id, together with the directory for its result files.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import lombok.Data;

@Data
@Schema(name = "云转模下载结果文件请求实体")
public class CloudModelDownloadResultFileRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "任务列表上的id")
    @NotNull
    private Long id;

    @Schema(description = "结果文件下载路径")
    private String resultDir;
}
