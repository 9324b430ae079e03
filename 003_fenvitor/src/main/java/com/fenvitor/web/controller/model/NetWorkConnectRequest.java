/*
 * Request body listing the farm ids whose network connectivity is to be checked.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 网络检测请求实体
 */
@Data
@Schema(name = "网络检测请求实体")
public class NetWorkConnectRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "农场id列表")
    @NotNull
    private List<Integer> farmIds;
}
