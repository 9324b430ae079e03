/*
 * Serializable, field-less response to deleting an upload-file record.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Data;

@Data
@Schema(name = "删除云转模上传文件记录返回实体")
public class CloudModelUploadFileDelResponse implements Serializable {

    private static final long serialVersionUID = 1L;

}
