/*
 * Entity keyed by the url itself, so each url has at most one row. The file modified time is kept
 * as text, not as a number.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * Row of preview_cache: the modified time last seen for a preview url.
 */
@Data
@TableName("preview_cache")
public class PreviewCache {

    /**
     * Key column, and the only one PreviewCacheMapper.insertIgnore sets.
     */
    @TableId(value = "url", type = IdType.INPUT)
    private String url;
    /**
     * After insertIgnore this stays null until an update writes it.
     */
    @TableField("file_modified_time")
    private String fileModifiedTime;

}
