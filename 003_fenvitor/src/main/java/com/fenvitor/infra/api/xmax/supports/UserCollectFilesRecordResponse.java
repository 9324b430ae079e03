/*
 * Platform reply to a resource collection request. It holds only the order number that the
 * collection was given.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.ToString;

import java.io.Serial;
import java.io.Serializable;

/**
 * 资源收集返回体
 */
@Data
@ToString(callSuper = true)
public class UserCollectFilesRecordResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "订单号")
    private String orderId;
}
