/*
 * Empty reply to an upload cancellation; it carries no fields.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "取消上传返回实体")
public class CloudModelCancelUploadTaskResponse {
}
