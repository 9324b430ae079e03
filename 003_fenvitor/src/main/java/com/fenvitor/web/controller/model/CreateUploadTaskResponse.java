/*
 * Response body holding the created upload task's id as a String and nothing else.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 创建上传任务返回实体
 */
@Data
@Schema(name = "创建上传任务返回实体")
public class CreateUploadTaskResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "任务id")
    private String taskId;
}
