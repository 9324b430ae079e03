/*
 * Platform reply to creating a job, holding the new order number and the id of the cluster the job
 * was assigned to.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.ToString;

import java.io.Serial;
import java.io.Serializable;

/**
 * Job创建返回体
 */
@Data
@ToString(callSuper = true)
public class JobCreateResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "订单号")
    private String orderId;

    @Schema(description = "集群id")
    private Integer farmId;
}
