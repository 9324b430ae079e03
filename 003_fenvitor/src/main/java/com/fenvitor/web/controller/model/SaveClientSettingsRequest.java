/*
 * Carries the client settings a caller submits as one JSON-style request body: the download path
 * mode and directory, two naming configurations, flags for pushing and opening results, the
 * installed software environments with their plugins, compression speed and a prefix switch.
 * Lombok's @Data generates the getters, setters, equals, hashCode and toString, and the Schema
 * annotations describe each field in the OpenAPI documentation. All fields use wrapper types, so a
 * field left out of the request stays null rather than taking a primitive default such as false or
 * 0.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 客户端设置请求实体
 */
@Data
@Schema(name = "存储客户端设置请求实体")
public class SaveClientSettingsRequest implements Serializable {

    /**
     * Fixed version ID that Java serialization compares when reading an instance back, so it does
     * not depend on a compiler-computed value that would shift with unrelated edits.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 下载路径类型：默认、自定义
     */
    @Schema(description = "下载路径类型 1：默认 2：自定义")
    private Integer downLoadType;

    /**
     * 自定义文件下载路径
     */
    @Schema(description = "自定义文件下载路径")
    private String commonDownLoadDir;

    /**
     * 自定义下载路径配置
     */
    @Schema(description = "自定义下载路径配置")
    private CustomizeOutputName customizeOutputName;

    /**
     * 文件设置路径输出配置
     */
    @Schema(description = "文件设置路径输出配置")
    private FileSettingOutputName fileSettingOutputName;

    /**
     * 仅推送PSD文件
     */
    @Schema(description = "仅推送PSD文件")
    private Boolean pushPSD;

    /**
     * 结果自动推送
     */
    @Schema(description = "结果自动推送")
    private Boolean resultAutoPush;

    /**
     * 下载完成后自动打开出图目录
     */
    @Schema(description = "下载完成后自动打开出图目录")
    private Boolean resultAutoOpen;

    /**
     * 环境软件列表
     */
    @Schema(description = "环境软件列表")
    private List<SoftwareEnvironment> environmentList;

    /**
     * 自定义插件
     */
    @Schema(description = "自定义插件")
    private Boolean customPlugin;

    /**
     * 压缩速度，1：高,2：中,3：低，默认1
     */
    @Schema(description = "压缩速度，1：高,2：中,3：低，默认1")
    private Integer compressionSpeed;

    /**
     * 添加前缀,0:不添加,1:添加,默认0
     */
    @Schema(description = "添加前缀,0:不添加,1:添加,默认0")
    private Integer addPrefix;

    /**
     * Type of customizeOutputName; its Boolean flags each switch one name component on or off, and
     * a null flag means the request did not set it.
     */
    @Data
    @Schema(name = "自定义下载路径配置")
    public static class CustomizeOutputName {

        /**
         * 是否使用文件名
         */
        @Schema(description = "是否使用文件名")
        private Boolean fileName;

        /**
         * 是否包含提交日期
         */
        @Schema(description = "是否包含提交日期")
        private Boolean submissionDate;

        /**
         * 是否包含相机名称
         */
        @Schema(description = "是否包含相机名称")
        private Boolean cameraName;

        /**
         * 是否包含任务顺序
         */
        @Schema(description = "是否包含任务顺序")
        private Boolean taskOrder;

        /**
         * 是否不创建频道文件夹
         */
        @Schema(description = "是否不创建频道文件夹")
        private Boolean notCreateChannelFolder;

        /**
         * 出图示例目录排序
         */
        @Schema(description = "出图示例目录排序")
        private List<String> dirSortName;
    }

    /**
     * Has the same fields as CustomizeOutputName but is a separate type, so a change to one class
     * does not carry over to the other.
     */
    @Data
    @Schema(name = "自定义下载路径配置")
    public static class FileSettingOutputName {

        /**
         * 是否使用文件名
         */
        @Schema(description = "是否使用文件名")
        private Boolean fileName;

        /**
         * 是否包含提交日期
         */
        @Schema(description = "是否包含提交日期")
        private Boolean submissionDate;

        /**
         * 是否包含相机名称
         */
        @Schema(description = "是否包含相机名称")
        private Boolean cameraName;

        /**
         * 是否包含任务顺序
         */
        @Schema(description = "是否包含任务顺序")
        private Boolean taskOrder;

        /**
         * 是否不创建频道文件夹
         */
        @Schema(description = "是否不创建频道文件夹")
        private Boolean notCreateChannelFolder;

        /**
         * 出图示例目录排序
         */
        @Schema(description = "出图示例目录排序")
        private List<String> dirSortName;
    }

    /**
     * One element of environmentList, pairing a software's name and numeric ID with the plugins
     * installed for it.
     */
    @Data
    @Schema(name = "环境软件配置")
    public static class SoftwareEnvironment {
        @Schema(description = "软件名称")
        private String softwareName;
        @Schema(description = "软件ID")
        private Integer softwareId;
        @Schema(description = "插件列表")
        private List<Plugin> plugins;
    }

    /**
     * One element of SoftwareEnvironment.plugins.
     */
    @Data
    @Schema(name = "插件信息")
    public static class Plugin {
        @Schema(description = "插件名称")
        private String pluginName;
        /**
         * Kept as a String, so version text such as a dotted number is passed through exactly as
         * sent, not parsed.
         */
        @Schema(description = "版本号")
        private String version;
    }
}
