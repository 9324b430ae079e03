/*
 * Response body that wraps upload records in a list field, so the JSON is an object with a list
 * key, not a bare array.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 文件列表返回实体
 */
@Data
@Schema(name = "文件列表返回实体")
public class UploadFileListResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "上传文件列表")
    private List<UploadFileModel> list;
}
