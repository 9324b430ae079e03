/*
 * Request body that names a cloud model task by its numeric id so its result file can be fetched.
 * The id is the only field sent.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.ToString;

import java.io.Serial;
import java.io.Serializable;

/**
 * 云模型结果文件下载请求体
 */
@Data
@ToString(callSuper = true)
public class CloudModelJobResultFileDownloadRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "云模型任务id")
    private Long id;
}
