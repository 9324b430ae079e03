/*
 * Response body for one page of model download records, with the total count, page size and page
 * index as boxed Longs that may be null.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 模型下载文件分页返回实体
 */
@Data
@Schema(name = "模型下载文件分页返回实体")
public class ModelDownloadFilePageResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "下载文件列表")
    private List<ModelDownloadFileResponse> list;

    @Schema(description = "总条数")
    private Long total;

    @Schema(description = "每页条数")
    private Long pageSize;

    @Schema(description = "当前页码")
    private Long pageIndex;
}
