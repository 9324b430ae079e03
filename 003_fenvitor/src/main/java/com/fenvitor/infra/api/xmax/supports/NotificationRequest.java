/*
 * Body of a notification pushed to the local client. It holds a numeric type code, a message text
 * and a file path. Each field is a boxed or reference type, so any of them may be null.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.ToString;

import java.io.Serial;
import java.io.Serializable;

/**
 * 客户端通知请求体
 */
@Data
@ToString(callSuper = true)
public class NotificationRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Code of NotificationTypeEnum; left null when only a directory is to be opened.
     */
    @Schema(description = "通知类型 1：普通 2：刷新列表 3：刷新模型下载列表")
    private Integer type;

    @Schema(description = "通知内容")
    private String message;

    @Schema(description = "文件路径")
    private String filePath;
}
