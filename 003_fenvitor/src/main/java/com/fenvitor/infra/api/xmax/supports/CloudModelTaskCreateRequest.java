/*
 * Validated request body for creating a cloud model task, describing the file and the source and
 * target versions.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.ToString;

import java.io.Serializable;

@Data
@ToString(callSuper = true)
public class CloudModelTaskCreateRequest implements Serializable {

    /**
     * The constant serial version keeps serialized forms compatible while it stays unchanged.
     */
    private static final long serialVersionUID = 1;

    @Schema(description = "文件名称")
    private String fileName;

    @Schema(description = "文件路径")
    private String filePath;

    /**
     * Boxed Long, so the size may be absent (null).
     */
    @Schema(description = "文件大小（字节）")
    private Long fileSize;

    @Schema(description = "max原版本")
    @NotBlank
    private String maxOrigin;

    @Schema(description = "max目标版本")
    @NotBlank
    private String maxTarget;

    @Schema(description = "模型塌陷 0：否 1：是")
    @NotNull
    private Integer modelCollapse;

    @Schema(description = "软件解析版本")
    @NotBlank
    private String softwareAnalysis;

    @Schema(description = "传输标识")
    private String transportId;

}
