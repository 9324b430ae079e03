/*
 * Request body with one Integer id of an upload record to delete; upload ids are Integer, while
 * download ids are Long.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 删除上传文件记录请求实体
 */
@Data
@Schema(name = "删除上传文件记录请求实体")
public class UploadFileDelRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "上传文件记录id")
    private Integer id;
}
