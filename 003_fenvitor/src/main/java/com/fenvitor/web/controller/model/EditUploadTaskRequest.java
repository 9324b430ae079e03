/*
 * Request body carrying a list of order number strings that identify the upload tasks to edit; the
 * list may be null or empty.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.List;

@Data
@Schema(name = "编辑上传任务请求实体")
public class EditUploadTaskRequest {

    @Schema(name = "orderIds",description = "订单号")
    private List<String> orderIds;
}
