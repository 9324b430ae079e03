/*
 * Lists the files under a directory of a group's result tree via E/transporter/result/sub-files
 * for endpoint E.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * 结果目录子文件列表请求体
 */
@Data
public class ListResultFilesRequest {

    private Long groupId;

    /**
     * Directory relative to the group's result directory.
     */
    private String path;

    public String url(String endpoint) {
        return String.format("%s/transporter/result/sub-files?groupId=%s&path=%s", endpoint, groupId, path);
    }

}
