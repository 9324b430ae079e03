/*
 * Lists the resource paths to delete and builds the delete URL under a transporter endpoint E,
 * giving E/transporter/resource/delete.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

import java.util.List;

/**
 * 删除资源文件请求体, sent as the JSON body of a PUT.
 */
@Data
public class DeleteResourceFileRequest {

    private List<String> paths;

    public String url(String endpoint) {
        return String.format("%s/transporter/resource/delete", endpoint);
    }

}
