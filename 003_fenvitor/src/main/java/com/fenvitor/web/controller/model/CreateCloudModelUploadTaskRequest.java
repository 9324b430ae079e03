/*
 * Request body that creates a cloud model upload task from a client task id, a file list and the
 * conversion parameters, all of them required. Valid on the parameters field runs the nested
 * object's own constraints as well, which NotNull alone would not do.
 */
package com.fenvitor.web.controller.model;

import com.fenvitor.infra.api.xmax.supports.CloudModelTaskCreateRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 创建云转模任务请求实体
 */
@Data
@Schema(name = "创建云转模任务请求实体")
public class CreateCloudModelUploadTaskRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * NotBlank needs at least one non-whitespace character, so an id made only of spaces is
     * rejected.
     */
    @Schema(description = "任务id")
    @NotBlank
    private String id;

    /**
     * The remote task is created for the first path only.
     */
    @Schema(description = "文件路径列表")
    @NotEmpty
    private List<String> files;

    /**
     * Its versions and model collapse are checked; file name, path, size and transport id are
     * filled in by the manager.
     */
    @Schema(description = "云转模任务参数")
    @NotNull
    @Valid
    private CloudModelTaskCreateRequest cloudModelTaskCreateRequest;
}
