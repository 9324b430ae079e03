/*
 * Order ids whose upload progress is requested; @NotNull rejects a null list, but an empty list
 * still passes validation.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

/**
 * 云转模文件进度请求实体
 */
@Data
@Schema(name = "云转模上传文件进度请求实体")
public class CloudModelUploadFileProgressRequest {

    @Schema(description = "订单号")
    @NotNull
    private List<String> orderIds;

}
