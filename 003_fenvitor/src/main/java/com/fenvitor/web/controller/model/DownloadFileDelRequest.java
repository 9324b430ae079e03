/*
 * Request body with one Long id of a download record to delete; it declares no constraint, so a
 * null id passes validation.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 删除下载文件记录请求实体
 */
@Data
@Schema(name = "删除下载文件记录请求实体")
public class DownloadFileDelRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "下载文件记录id")
    private Long id;
}
