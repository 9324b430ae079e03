/*
 * Sends an order's planned remote keys to a transporter at E/transporter/resource/plan for
 * endpoint E.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

import java.util.List;

/**
 * 资源上传计划请求体, sent as the JSON body of a POST.
 */
@Data
public class ResourcePlanRequest {

    /**
     * Order number of the task.
     */
    private String num;

    /**
     * Remote keys of the files to be uploaded.
     */
    private List<String> paths;

    public String url(String endpoint) {
        return String.format("%s/transporter/resource/plan", endpoint);
    }

}
