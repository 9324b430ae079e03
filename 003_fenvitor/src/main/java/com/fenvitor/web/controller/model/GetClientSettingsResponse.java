/*
 * Holds a client's settings as a plain data object, documented for OpenAPI through Swagger schema
 * annotations. Top-level flags and integer codes sit beside two nested output-naming
 * configurations and a list of software environments, each with its own plugins. Lombok's @Data
 * generates the accessors, equals, hashCode and toString, and nothing here validates or defaults
 * values, so any field may be null.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 客户端设置返回实体
 */
@Data
@Schema(name = "获取客户端设置返回实体")
public class GetClientSettingsResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An Integer code rather than an enum, so values other than 1 and 2 are not rejected by this
     * class.
     */
    @Schema(description = "下载路径类型 1：默认 2：自定义")
    private Integer downLoadType;

    @Schema(description = "自定义文件下载路径")
    private String commonDownLoadDir;

    @Schema(description = "自定义下载路径配置")
    private CustomizeOutputName customizeOutputName;

    @Schema(description = "文件设置路径输出配置")
    private FileSettingOutputName fileSettingOutputName;

    @Schema(description = "仅推送PSD文件")
    private Boolean pushPSD;

    @Schema(description = "结果自动推送")
    private Boolean resultAutoPush;

    @Schema(description = "下载完成后自动打开出图目录")
    private Boolean resultAutoOpen;

    @Schema(description = "环境软件列表")
    private List<SoftwareEnvironment> environmentList;

    @Schema(description = "自定义插件")
    private Boolean customPlugin;

    /**
     * The documented default of 1 is not applied here; with no initializer the field starts as
     * null.
     */
    @Schema(description = "压缩速度，1：高,2：中,3：低，默认1")
    private Integer compressionSpeed;

    /**
     * Uses 0 and 1 in an Integer instead of a Boolean.
     */
    @Schema(description = "添加前缀,0:不添加,1:添加,默认0")
    private Integer addPrefix;

    @Data
    @Schema(name = "自定义下载路径配置")
    public static class CustomizeOutputName {

        @Schema(description = "是否使用文件名")
        private Boolean fileName;

        @Schema(description = "是否包含提交日期")
        private Boolean submissionDate;

        @Schema(description = "是否包含相机名称")
        private Boolean cameraName;

        @Schema(description = "是否包含任务顺序")
        private Boolean taskOrder;

        @Schema(description = "是否不创建频道文件夹")
        private Boolean notCreateChannelFolder;

        /**
         * The list order gives the sort order of the output directories.
         */
        @Schema(description = "出图示例目录排序")
        private List<String> dirSortName;
    }

    /**
     * Has the same fields as CustomizeOutputName but is a separate type, so changing one does not
     * change the other.
     */
    @Data
    @Schema(name = "文件设置路径输出配置")
    public static class FileSettingOutputName {

        @Schema(description = "是否使用文件名")
        private Boolean fileName;

        @Schema(description = "是否包含提交日期")
        private Boolean submissionDate;

        @Schema(description = "是否包含相机名称")
        private Boolean cameraName;

        @Schema(description = "是否包含任务顺序")
        private Boolean taskOrder;

        @Schema(description = "是否不创建频道文件夹")
        private Boolean notCreateChannelFolder;

        @Schema(description = "出图示例目录排序")
        private List<String> dirSortName;
    }

    @Data
    @Schema(name = "环境软件配置")
    public static class SoftwareEnvironment {

        @Schema(description = "软件名称")
        private String softwareName;

        @Schema(description = "软件ID")
        private Integer softwareId;

        /**
         * Each environment carries its own plugin list, so one plugin can appear under several
         * environments.
         */
        @Schema(description = "插件列表")
        private List<Plugin> plugins;
    }

    @Data
    @Schema(name = "插件信息")
    public static class Plugin {

        @Schema(description = "插件名称")
        private String pluginName;

        /**
         * Kept as a String, so versions compare as text, not as numbers.
         */
        @Schema(description = "版本号")
        private String version;
    }
}
