/*
 * API view of one upload file: its record id, order number, path and name, hash, a numeric state
 * with its text and error, and a nested Progress that holds percent, size text and speed. Lombok's
 * @Data supplies the getters and setters that the JSON mapping and the property copy use. It
 * implements Serializable, so it can be sent or cached as is.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 上传文件信息
 *
 * Filled from an upload file row by BeanUtils.copyProperties, so fields named like the row's
 * (state, hash) are copied; id is a String and is set by hand.
 */
@Data
@Schema(name = "上传文件信息")
public class UploadFileModel implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "文件记录id")
    private String id;

    @Schema(description = "订单号")
    private String order;

    @Schema(description = "文件路径")
    private String filePath;

    @Schema(description = "文件名称")
    private String fileName;

    @Schema(description = "文件hash")
    private String hash;

    @Schema(description = "状态 300：等待上传 301：上传中 303：失败 307：同步中，其余见stateText")
    private Integer state;

    @Schema(description = "状态文本")
    private String stateText;

    @Schema(description = "错误信息")
    private String errorText;

    @Schema(description = "进度")
    private Progress progress;

    @Data
    @Schema(name = "文件进度")
    public static class Progress implements Serializable {

        @Serial
        private static final long serialVersionUID = 1L;

        /**
         * Whole percent: 1.50KB of 3.00KB reads 50.
         */
        @Schema(description = "进度百分比，0-100")
        private Integer progress;

        @Schema(description = "进度文本，如 1.50KB/3.00KB")
        private String progressText;

        @Schema(description = "速度，无法计算时为-")
        private String speed;
    }
}
