/*
 * Holds what the platform returns when a cloud model task is created: its order number and cluster
 * id. This is the same pair JobCreateResponse carries for ordinary jobs.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.ToString;

import java.io.Serial;
import java.io.Serializable;

/**
 * 云模型任务创建返回体
 */
@Data
@ToString(callSuper = true)
public class CloudModelTaskCreateResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "订单号")
    private String orderId;

    @Schema(description = "集群id")
    private Integer farmId;
}
