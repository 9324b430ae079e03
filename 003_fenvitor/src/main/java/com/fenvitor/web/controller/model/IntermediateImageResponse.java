/*
 * Serializable response with no fields, named by its schema as the reply to downloading an
 * intermediate image.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serializable;

@Data
@Schema(name = "下载中途存图返回实体")
public class IntermediateImageResponse implements Serializable {
    private static final long serialVersionUID = 1L;
}
