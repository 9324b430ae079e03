/*
 * Carries the order ids whose download progress is requested; no constraint stops the list from
 * being null or empty.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

/**
 * 云转模文件信息请求实体
 */
@Data
@Schema(name = "云转模文件信息请求实体")
public class CloudModelDownloadFileProgressRequest {

    @Schema(description = "订单号")
    private List<String> orderIds;

}
