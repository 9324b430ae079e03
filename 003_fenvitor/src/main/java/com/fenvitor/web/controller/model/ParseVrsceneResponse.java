/*
 * Response body carrying the parse result as a loosely typed map from names to values, so this
 * class does not fix its keys.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.Map;

/**
 * 解析vrscene返回实体
 */
@Data
@Schema(name = "解析vrscene返回实体")
public class ParseVrsceneResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "解析结果")
    private Map<String, Object> data;
}
