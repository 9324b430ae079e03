/*
 * Response model with no fields; Lombok @Data adds only equals, hashCode and toString.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

@Data
@Schema(name = "删除上传文件记录返回实体")
public class UploadFileDelResponse {

}
