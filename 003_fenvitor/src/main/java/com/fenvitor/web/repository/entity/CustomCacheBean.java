/*
 * Key-value entity: id is a name the caller picks (IdType.INPUT) and value is text, so numbers
 * such as a task count are stored and read back as strings.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * Row of custom_cache: a value kept under a name, e.g. download_task_num.
 */
@Data
@TableName("custom_cache")
public class CustomCacheBean {

    @TableId(value = "id", type = IdType.INPUT)
    private String id;
    @TableField("value")
    private String value;

}
