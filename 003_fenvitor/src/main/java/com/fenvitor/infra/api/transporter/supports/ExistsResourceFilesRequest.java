/*
 * Asks a transporter which files of an order already exist, sending each file's hash, size and
 * remote key to E/transporter/resource/exists for endpoint E.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

import java.util.List;

/**
 * 存在资源文件请求体, sent as the JSON body of a PUT.
 */
@Data
public class ExistsResourceFilesRequest {

    /**
     * Order number of the task.
     */
    private String num;

    private List<Meta> metaList;

    public String url(String endpoint) {
        return String.format("%s/transporter/resource/exists", endpoint);
    }

    @Data
    public static class Meta {

        private String hash;

        private Long size;

        /**
         * Remote key of the file.
         */
        private String path;
    }

}
