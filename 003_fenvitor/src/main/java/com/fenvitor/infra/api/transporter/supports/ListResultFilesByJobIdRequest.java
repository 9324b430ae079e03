/*
 * Builds the query URL that lists one job's result files of one type within a group.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * 按作业查询结果文件请求体
 */
@Data
public class ListResultFilesByJobIdRequest {

    /**
     * Remote task (job group) id.
     */
    private Long groupId;

    /**
     * Remote execute job id.
     */
    private Long jobId;

    /**
     * Result file type (ResultFileEnum value).
     */
    private Integer type;

    public String url(String endpoint) {
        // Values are formatted with %s, so a null field appears in the query as the text null.
        return String.format("%s/transporter/result/files/job?groupId=%s&jobId=%s&type=%s", endpoint, groupId, jobId, type);
    }

}
