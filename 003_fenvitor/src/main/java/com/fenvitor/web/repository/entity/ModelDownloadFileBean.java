/*
 * MyBatis-Plus entity for a model fetched straight from its url. It has no task, order or farm
 * columns. Alongside path, size, state and remark, it keeps the model's name, type and icon for
 * display.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * Row of model_download_file: a model fetched from its download url, with the same states as
 * DownloadFileBean.
 */
@Data
@TableName("model_download_file")
public class ModelDownloadFileBean {

    /**
     * Assigned by SQLite on insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    @TableField("model_name")
    private String modelName;
    @TableField("model_type")
    private String modelType;
    @TableField("icon_url")
    private String iconUrl;
    /**
     * Source of the bytes, kept so a failed or paused download can start again from the row alone.
     */
    @TableField("download_url")
    private String downloadUrl;
    /**
     * Local file, empty until the download starts.
     */
    @TableField("path")
    private String path;
    /**
     * Bytes of the model file.
     */
    @TableField("size")
    private Long size;
    @TableField("state")
    private Integer state;
    @TableField("remark")
    private String remark;
    /**
     * Epoch milliseconds, set on insert when left empty.
     */
    @TableField(value = "create_time", fill = FieldFill.INSERT)
    private Long createTime;

}
