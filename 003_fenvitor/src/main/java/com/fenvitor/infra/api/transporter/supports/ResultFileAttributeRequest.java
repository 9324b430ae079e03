/*
 * Builds the URL E/transporter/result/attribute?id=N, which asks a transporter at endpoint E for
 * one result file's attributes.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * 结果文件属性请求体
 */
@Data
public class ResultFileAttributeRequest {

    /**
     * Transporter id of the result file.
     */
    private Long id;

    public String url(String endpoint) {
        return String.format("%s/transporter/result/attribute?id=%s", endpoint, id);
    }

}
