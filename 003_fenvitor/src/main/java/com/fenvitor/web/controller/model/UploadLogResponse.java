/*
 * Serializable response model with no fields; serialVersionUID is fixed at 1 for serialization
 * compatibility.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serializable;

@Data
@Schema(name = "上传日志返回实体")
public class UploadLogResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    
}
