/*
 * Response body that returns the result files' local directory as a single string path.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 获取结果文件路径返回实体
 */
@Data
@Schema(name = "获取结果文件路径返回实体")
public class ResultFilePathResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "本地目录")
    private String filePath;
}
