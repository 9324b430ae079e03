/*
 * Announces an order's file count and total byte size to a transporter at
 * E/transporter/resource/overview for endpoint E.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * 上传任务概览请求体, sent as the JSON body of a POST before the files of a task are uploaded.
 */
@Data
public class OverviewRequest {

    /**
     * Order number of the task.
     */
    private String num;

    private Integer totalCount;

    private Long totalSize;

    public String url(String endpoint) {
        return String.format("%s/transporter/resource/overview", endpoint);
    }

}
