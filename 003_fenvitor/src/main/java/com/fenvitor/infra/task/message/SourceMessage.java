/*
 * Lombok data holder for a source archive: its ids, job name, byte size and url, all boxed values
 * that may be null.
 */
package com.fenvitor.infra.task.message;

import lombok.Data;

/**
 * 源文件消息: a collected source archive, downloaded from url.
 */
@Data
public class SourceMessage {

    private Long subJobId;

    private Integer farmId;

    private String jobName;

    /**
     * Size in bytes.
     */
    private Long size;

    private String url;

    private Long jobId;

    private Long executeJobId;
}
