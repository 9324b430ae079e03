/*
 * Wraps every response as code, message and typed data, built through Lombok's builder or
 * constructors. isSuccess decides success from the code alone, and JsonIgnore keeps it out of the
 * JSON.
 */
package com.fenvitor.infra.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统一响应格式：{"code":1,"message":"Success","data":...}，code 见 ResultCodeEnum
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "统一响应")
public class Result<T> implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "编码，1 为成功")
    private Integer code;

    @Schema(description = "提示语句")
    private String message;

    @Schema(description = "数据")
    private T data;

    /**
     * 是否成功（code 为 ResultCodeEnum.SUCCESS）
     */
    @JsonIgnore
    public boolean isSuccess() {
        // Objects.equals treats a null code as failure instead of throwing.
        return Objects.equals(code, ResultCodeEnum.SUCCESS.getCode());
    }
}
