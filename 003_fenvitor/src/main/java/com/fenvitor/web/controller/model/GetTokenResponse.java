/*
 * Response body wrapping one token string; the all-args constructor builds it in one step, and the
 * no-args constructor lets Jackson deserialize it.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serial;
import java.io.Serializable;

/**
 * 获取Token返回实体
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Schema(name = "获取Token返回实体")
public class GetTokenResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "认证Token")
    private String token;
}
