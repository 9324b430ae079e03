/*
 * Request body listing the order ids whose uploads are to be cancelled; Lombok @Data supplies the
 * accessors.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "取消上传请求实体")
public class CloudModelCancelUploadTaskRequest {

    @Schema(name = "orderIds", description = "订单号")
    private List<String> orderIds;
}
