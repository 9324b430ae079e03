/*
 * API view of one upload task: done versus total counts and bytes, the stage number, the state as
 * text, farm, order number and three times as text. A client computes progress from the pairs. For
 * example, size 1,048,576 of totalSize 4,194,304 is 25%, and count 3 of totalCount 12 is 25% of
 * files. The stage number is copied as is from the task row.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 上传任务信息
 *
 * Filled from an upload task row by BeanUtils.copyProperties; state and the times are Strings
 * (message text and formatted time) and are set by hand.
 */
@Data
@Schema(name = "上传任务信息")
public class UploadTaskModel implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "任务id")
    private String id;

    @Schema(description = "任务名称")
    private String name;

    @Schema(description = "备注，失败时为错误信息")
    private String remark;

    @Schema(description = "已上传文件数")
    private Integer count;

    @Schema(description = "文件总数")
    private Integer totalCount;

    /**
     * Bytes sent so far. It is a Long, so totals above 2 GB do not overflow.
     */
    @Schema(description = "已上传大小（字节）")
    private Long size;

    @Schema(description = "总大小（字节）")
    private Long totalSize;

    @Schema(description = "阶段")
    private Integer stage;

    @Schema(description = "状态文本")
    private String state;

    @Schema(description = "农场id")
    private Integer farm;

    @Schema(description = "订单号")
    private String number;

    @Schema(description = "创建时间")
    private String createTime;

    @Schema(description = "上传开始时间")
    private String uploadStartTime;

    @Schema(description = "上传结束时间")
    private String uploadEndTime;
}
