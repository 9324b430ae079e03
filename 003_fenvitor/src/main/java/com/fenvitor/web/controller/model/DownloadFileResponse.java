/*
 * Extends UploadFileModel with fields used only for downloads, and callSuper makes equals,
 * hashCode and toString include the inherited fields; the cloud model download responses reuse
 * this layout unchanged.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serial;

/**
 * 下载文件信息
 *
 * Shares the upload file layout (id, order, paths, state, progress, hash) and adds the download
 * root, file type, error flag and total size.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Schema(name = "下载文件返回实体")
public class DownloadFileResponse extends UploadFileModel {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "本地下载目录")
    private String root;

    @Schema(description = "文件类型 1：结果 2：缩略图 3：日志")
    private Integer type;

    /**
     * The error flag uses 0 and -1 rather than a boolean, so compare against -1 explicitly.
     */
    @Schema(description = "是否出错 0：否 -1：是")
    private Integer error;

    @Schema(description = "文件大小（字节）")
    private Long totalSize;
}
