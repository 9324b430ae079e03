/*
 * Holds one user's settings as a mutable bean, with field initializers giving a new instance its
 * defaults. Two nested naming groups carry different defaults, and each software entry lists
 * plugins by name and version.
 */
package com.fenvitor.web.manager.support;

import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.model.DownloadTypeEnum;
import lombok.Data;

import java.util.List;

@Data
public class UserSettingsModel {

    /**
     * 下载保存方式
     */
    private Integer downLoadType = DownloadTypeEnum.CUSTOM.getValue();
    
    /**
     * 公用下载保存位置
     * DownloadPath
     */
    private String commonDownLoadDir = Constants.DOWNLOAD_PATH;

    /**
     * Each new model builds its own nested instance, so changing one model's naming options leaves
     * another's untouched.
     */
    private CustomizeOutputName customizeOutputName = new CustomizeOutputName();

    private FileSettingOutputName fileSettingOutputName = new FileSettingOutputName();

    /**
     * PushPhotoShop
     */
    private Boolean pushPSD = false;

    private Boolean resultAutoPush = true;

    private Boolean resultAutoOpen = true;

    /**
     * Has no default, so it stays null until set; check before iterating.
     */
    private List<SoftwareEnvironment> environmentList;

    private Boolean customPlugin = false;

    private Integer compressionSpeed = 1;

    /**
     * An Integer starting at 0, unlike the Boolean switches around it.
     */
    private Integer addPrefix = 0;

    /**
     * The default order list comes from List.of and cannot be changed, so adding to it throws;
     * replace it through the setter.
     */
    @Data
    public static class CustomizeOutputName {

        /**
         * 文件原名,默认true
         */
        private Boolean fileName = true;

        /**
         * 提交时间,默认不打开
         */
        private Boolean submissionDate = false;

        /**
         * 相机名称,默认勾选
         */
        private Boolean cameraName = true;

        /**
         * 任务顺序,默认勾选
         */
        private Boolean taskOrder = true;

        /**
         * 不创建通道文件夹
         */
        private Boolean notCreateChannelFolder = true;

        /**
         * 文件夹排列规则名称
         */
        private List<String> dirSortName = List.of("taskOrder", "fileName", "cameraName");

    }

    /**
     * Here only the camera name is on by default, and the order list holds just that entry.
     */
    @Data
    public static class FileSettingOutputName{

        /**
         * 文件原名,默认false
         */
        private Boolean fileName = false;

        /**
         * 提交时间,默认不打开
         */
        private Boolean submissionDate = false;

        /**
         * 相机名称,默认勾选
         */
        private Boolean cameraName = true;

        /**
         * 任务顺序,默认不勾选
         */
        private Boolean taskOrder = false;

        /**
         * 不创建通道文件夹
         */
        private Boolean notCreateChannelFolder = false;

        /**
         * 文件夹排列规则名称
         */
        private List<String> dirSortName = List.of("cameraName");

    }

    /**
     * plugins has no default and may be null.
     */
    @Data
    public static class SoftwareEnvironment{

        /**
         * 软件名称
         */
        private String softwareName;

        /**
         * 软件Id
         */
        private Integer softwareId;

        /**
         * 插件名称、版本
         */
        private List<Plugin> plugins;

    }

    @Data
    public static class Plugin{

        private String pluginName;

        private String version;

    }

}
