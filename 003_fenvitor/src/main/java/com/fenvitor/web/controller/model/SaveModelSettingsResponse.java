/*
 * Empty serializable result for saving model library settings; Lombok @Data adds only equals,
 * hashCode and toString.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 存储模型库设置返回实体
 */
@Data
@Schema(name = "存储模型库设置返回实体")
public class SaveModelSettingsResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

}
