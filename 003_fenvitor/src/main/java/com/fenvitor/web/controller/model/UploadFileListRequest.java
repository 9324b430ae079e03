/*
 * Request model with no fields, so under @Data every instance equals every other.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

@Data
@Schema(name = "文件列表请求实体")
public class UploadFileListRequest {

}
