/*
 * Asks the platform to cancel the uploads of one or more orders in a single call. Each list
 * element is one order number.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.ToString;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * Job取消上传请求体
 */
@Data
@ToString(callSuper = true)
public class JobCancelUploadRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "订单号")
    private List<String> orderIds;
}
