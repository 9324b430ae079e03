/*
 * Body sent to report a finished download. It is keyed by the order number and, for job downloads,
 * also by the sub-job id.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.ToString;

import java.io.Serial;
import java.io.Serializable;

/**
 * 下载完成通知请求体; the cloud model download sends only the order id.
 */
@Data
@ToString(callSuper = true)
public class DownloadNotifyRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "订单号")
    private String orderId;

    /**
     * This is a String here, while the sub-job ids in the download and save request bodies are
     * Long.
     */
    @Schema(description = "子任务id")
    private String subJobId;
}
