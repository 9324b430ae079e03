/*
 * Marks result files of a group as downloaded by their ids. The URL for a transporter endpoint E
 * is E/transporter/result/downloaded.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

import java.util.List;

/**
 * 标记结果文件已下载请求体, sent as the JSON body of a PUT.
 */
@Data
public class DownloadedResultFilesRequest {

    private Long groupId;

    /**
     * Transporter ids of the result files.
     */
    private List<Long> ids;

    public String url(String endpoint) {
        return String.format("%s/transporter/result/downloaded", endpoint);
    }

}
