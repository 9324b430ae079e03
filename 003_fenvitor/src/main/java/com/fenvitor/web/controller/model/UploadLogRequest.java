/*
 * Carries nothing beyond its serialVersionUID, so an empty JSON object binds to it and the
 * endpoint still has a typed, documented body.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 上传日志请求实体
 *
 * Declares no fields: the logs to send are found from the local log folders.
 */
@Data
@Schema(name = "上传日志请求实体")
public class UploadLogRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;
}
