/*
 * Key-value entity whose integer id the caller picks. settings is free text, so the code that
 * reads an id must know whether to parse it as JSON or use it as a path.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * Row of user_settings. Id 1 holds the client settings as JSON, id 2 the model download path as
 * plain text (Constants.USER_SETTINGS_ID, MODEL_SETTINGS_ID).
 */
@Data
@TableName("user_settings")
public class UserSettingsBean {

    @TableId(value = "id", type = IdType.INPUT)
    private Integer id;
    @TableField("settings")
    private String settings;

}
