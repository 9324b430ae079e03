/*
 * Serializable response holding configuration values: a custom-plugin flag, two renderer names, an
 * output directory and the way that directory is chosen; Lombok generates the accessors.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serializable;

@Data
@Schema(name = "配置信息返回实体")
public class ConfigResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Integer rather than boolean, using 0 for off and 1 for on, and it may be null.
     */
    @Schema(description = "是否开启自定义插件 0：否，1：是")
    private Integer customProjectEn;

    @Schema(description = "默认渲染器")
    private String projectManager;

    @Schema(description = "自定义插件")
    private String projectManager2;

    @Schema(description = "输出目录")
    private String resultDir;

    @Schema(description = "路径类型 ResultDir：客户端设置结果路径，FileDir：文件内设置出图路径")
    private String resultDirType;
}
