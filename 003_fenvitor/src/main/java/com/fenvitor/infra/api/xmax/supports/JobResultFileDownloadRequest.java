/*
 * Request body naming a sub-job by its numeric id to get its result file. Downloads and look-ups
 * share this one body and differ only in checkType.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.ToString;

import java.io.Serial;
import java.io.Serializable;

/**
 * Job结果文件下载请求体
 */
@Data
@ToString(callSuper = true)
public class JobResultFileDownloadRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "子任务id")
    private Long id;

    /**
     * Result downloads pass 1, path and thumbnail look-ups pass 0.
     */
    @Schema(description = "校验类型 0：不校验 1：校验")
    private Integer checkType;
}
