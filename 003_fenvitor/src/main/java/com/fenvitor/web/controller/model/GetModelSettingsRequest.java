/*
 * Serializable request with no fields, named by its schema as the request for reading model
 * library settings.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serializable;

@Data
@Schema(name = "获取模型库设置请求实体")
public class GetModelSettingsRequest implements Serializable {
    private static final long serialVersionUID = 1L;
}
