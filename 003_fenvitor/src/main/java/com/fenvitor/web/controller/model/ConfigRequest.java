/*
 * Serializable request type with no fields; Lombok's @Data still generates equals, hashCode and
 * toString for it.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serializable;

@Data
@Schema(name = "配置信息请求实体")
public class ConfigRequest implements Serializable {
    private static final long serialVersionUID = 1L;
}
