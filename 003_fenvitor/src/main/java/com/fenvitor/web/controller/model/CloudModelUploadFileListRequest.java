package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 文件列表请求实体
 */
@Data
@Schema(name = "云转模文件列表请求实体")
public class CloudModelUploadFileListRequest {
}
