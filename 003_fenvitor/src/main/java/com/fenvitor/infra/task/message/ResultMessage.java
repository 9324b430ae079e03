/*
 * Lombok data holder that identifies one render result by sub-job, farm, order and job ids plus
 * its directory; every boxed field may be null.
 */
package com.fenvitor.infra.task.message;

import lombok.Data;

/**
 * 结果文件消息: a finished render (or, as ThumbnailMessage, its thumbnail) whose files are to be
 * downloaded into resultDir.
 */
@Data
public class ResultMessage {

    private Long subJobId;

    private Integer farmId;

    private String jobName;

    private String camera;

    private String orderId;

    private String resultDir;

    private String submitDate;

    private Long jobId;

    private Long executeJobId;
}
