/*
 * Serializable response with no fields, named by its schema as the reply to deleting a download
 * file record.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serializable;

@Data
@Schema(name = "删除下载文件记录返回实体")
public class DownloadFileDelResponse implements Serializable {
    private static final long serialVersionUID = 1L;
}
