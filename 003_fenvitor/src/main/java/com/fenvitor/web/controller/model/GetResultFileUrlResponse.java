/*
 * Response body that returns the result links as a list of strings under the urls key, rather than
 * as a bare array.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 获取结果文件链接返回实体
 */
@Data
@Schema(name = "获取结果文件链接返回实体")
public class GetResultFileUrlResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "结果文件下载链接")
    private List<String> urls;
}
