/*
 * Lombok data holder for one finished cloud model conversion; every field is boxed, so an unset
 * value is null rather than zero.
 */
package com.fenvitor.infra.task.message;

import lombok.Data;

/**
 * 云模型结果文件消息: a finished cloud model conversion whose files are to be downloaded next to
 * resultDir.
 */
@Data
public class CloudModelResultMessage {

    private Integer farmId;

    private String jobName;

    private String maxTarget;

    private String orderId;

    private String resultDir;

    private String submitDate;

    private Long jobId;

    private Long executeJobId;
}
