/*
 * Serializable paging request for model download files, carrying a page size, a 1-based page index
 * and an optional model name filter.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.io.Serializable;

@Data
@Schema(name = "文件列表返回实体")
public class ModelDownloadFilePageRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * When the request is validated, null fails and so does any value outside 5 to 100; for
     * example, 3 and 150 are both rejected.
     */
    @Min(value = 5, message = "每页显示条数最少5条")
    @Max(value = 100, message = "每页显示条数最多100条")
    @Schema(description = "每页显示条数")
    @NotNull
    private Long pageSize;

    /**
     * Pages count from 1, so 0 fails validation, and no upper bound is set.
     */
    @Min(value = 1, message = "页号从 1 开始")
    @Schema(description = "页号")
    @NotNull
    private Long pageIndex;

    @Schema(description = "模型名称")
    private String modelName;
}
