/*
 * Response body describing one model download record, with the time and identifiers already turned
 * into strings for display.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 模型下载文件返回实体
 */
@Data
@Schema(name = "模型下载文件返回实体")
public class ModelDownloadFileResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * This id is a String, unlike the Long ids that the model download requests take.
     */
    @Schema(description = "下载文件记录id")
    private String id;

    @Schema(description = "模型名称")
    private String modelName;

    @Schema(description = "模型类型")
    private String modelType;

    @Schema(description = "模型icon地址")
    private String iconUrl;

    @Schema(description = "本地路径，未下载时为-")
    private String path;

    @Schema(description = "创建时间 yyyy-MM-dd HH:mm:ss")
    private String createTime;

    @Schema(description = "模型下载地址")
    private String downloadUrl;

    @Schema(description = "状态 310：等待下载 311：下载中 312：暂停 313：失败 314：完成")
    private Integer state;

    @Schema(description = "错误信息")
    private String errorText;

    /**
     * Progress is a percentage, not a fraction: half done is 50.0, not 0.5.
     */
    @Schema(description = "下载进度，0-100")
    private Double progress;
}
