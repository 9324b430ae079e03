/*
 * Request body naming the order whose cloud model result directory is wanted; NotBlank rejects an
 * order id that is null, empty or only whitespace.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 获取云转模结果文件路径请求实体
 */
@Data
@Schema(name = "获取云转模结果文件路径请求实体")
public class CloudModelResultFilePathRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "订单号")
    @NotBlank
    private String orderId;
}
