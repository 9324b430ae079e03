/*
 * Pages through a group's result files by id.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * 按任务组分页查询结果文件请求体: returns the files of the group whose id is greater than id,
 * by ascending id, at most count of them.
 */
@Data
public class ListResultFilesByGroupIdRequest {

    private Long groupId;

    /**
     * Last id of the previous page, 0 for the first page.
     */
    private Long id;

    private Integer count;

    public String url(String endpoint) {
        // For the next page, pass the largest id just received: count 100 with last id 250 gives
        // id=250. An empty page ends the listing.
        return String.format("%s/transporter/result/files/group?groupId=%s&id=%s&count=%s", endpoint, groupId, id, count);
    }

}
