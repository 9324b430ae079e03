/*
 * MyBatis-Plus entity for one cloud model upload task, with Lombok accessors. Progress counters
 * count and size grow toward total_count and total_size as files finish. The tests treat a null
 * getById as the end of the task, because the row is deleted once all files are through.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * Row of cloud_model_upload_task, with the stages, states and times of UploadTaskBean.
 */
@Data
@TableName("cloud_model_upload_task")
public class CloudModelUploadTaskBean {

    /**
     * Given by the caller; a second insert of the same id fails on the primary key.
     */
    @TableId(value = "id", type = IdType.INPUT)
    private String id;
    @TableField("name")
    private String name;
    @TableField("remark")
    private String remark;
    /**
     * Files uploaded so far, and their size.
     */
    @TableField("count")
    private Integer count;
    @TableField("total_count")
    private Integer totalCount;
    @TableField("size")
    private Long size;
    @TableField("total_size")
    private Long totalSize;
    @TableField("stage")
    private Integer stage;
    @TableField("state")
    private Integer state;
    @TableField("create_time")
    private Long createTime;
    @TableField("dispatch_start_time")
    private Long dispatchStartTime;
    @TableField("dispatch_end_time")
    private Long dispatchEndTime;
    @TableField("upload_start_time")
    private Long uploadStartTime;
    @TableField("upload_end_time")
    private Long uploadEndTime;
    /**
     * Farm the files are sent to. The restart test sets 1, and its objects are then stored under
     * farm/1.
     */
    @TableField("farm")
    private Integer farm;
    /**
     * Platform order number, set before createSuccess; each file row repeats it as orderId.
     */
    @TableField("number")
    private String number;

}
