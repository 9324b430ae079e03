/*
 * Fieldless response type for editing upload tasks; Lombok's @Data adds toString and equality
 * methods.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "编辑上传任务返回实体")
public class EditUploadTaskResponse {
}
