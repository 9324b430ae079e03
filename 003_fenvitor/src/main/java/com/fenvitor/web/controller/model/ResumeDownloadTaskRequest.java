/*
 * Request body listing Long ids of download records to resume; when validation is applied,
 * NotEmpty rejects a null or empty list.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 继续下载请求实体
 */
@Data
@Schema(name = "继续下载请求实体")
public class ResumeDownloadTaskRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "下载文件记录id列表")
    @NotEmpty
    private List<Long> ids;
}
