/*
 * Request body describing a client log file to upload, by its file name and its size in bytes.
 * Both values are boxed and may be null.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.ToString;

import java.io.Serial;
import java.io.Serializable;

/**
 * 上传客户端日志请求实体
 */
@Data
@ToString(callSuper = true)
@Schema(name = "上传客户端日志请求实体")
public class UploadClientLogRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "文件名称")
    private String fileName;

    @Schema(description = "文件大小（字节）")
    private Long fileSize;
}
