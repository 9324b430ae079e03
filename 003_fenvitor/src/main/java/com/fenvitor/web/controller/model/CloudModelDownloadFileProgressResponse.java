/*
 * Adds no fields of its own; the callSuper settings make equals, hashCode and toString include all
 * the inherited DownloadFileResponse fields.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serial;

/**
 * 云转模下载文件进度, one per order (its newest file), same fields as DownloadFileResponse
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Schema(name = "云转模下载文件进度返回实体")
public class CloudModelDownloadFileProgressResponse extends DownloadFileResponse {

    @Serial
    private static final long serialVersionUID = 1L;
}
