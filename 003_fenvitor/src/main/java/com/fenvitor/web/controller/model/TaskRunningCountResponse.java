/*
 * Returns the counts of files currently uploading and downloading.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 任务运行数量返回实体
 */
@Data
@Schema(name = "任务运行数量返回实体")
public class TaskRunningCountResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Integer, so an unset count (null) is distinct from zero.
     */
    @Schema(name = "正在上传中的文件数量")
    private Integer uploadingCount;

    @Schema(name = "正在下载中的文件数量")
    private Integer downloadingCount;
}
