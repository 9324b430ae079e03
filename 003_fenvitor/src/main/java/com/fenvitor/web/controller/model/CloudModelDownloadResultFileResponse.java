/*
 * Serializable response for a result-file download that carries no data fields.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Data;

@Data
@Schema(name = "云转模下载结果文件返回实体")
public class CloudModelDownloadResultFileResponse implements Serializable {

    private static final long serialVersionUID = 1L;

}
