/*
 * Response body holding one string field; despite its name, thumbnailUrl carries a local path, as
 * its schema description says.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 缩略图返回实体
 */
@Data
@Schema(name = "缩略图返回实体")
public class ThumbnailResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "缩略图本地路径，未下载完成时为空")
    private String thumbnailUrl;
}
