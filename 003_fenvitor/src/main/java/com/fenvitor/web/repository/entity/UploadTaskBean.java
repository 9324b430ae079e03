/*
 * MyBatis-Plus entity for one upload task, with Lombok accessors. UploadTaskMapper declares no
 * queries, so reads and writes go through the base mapper and its batch insert. count and size
 * grow toward total_count and total_size as files finish, and the stage and state numbers follow
 * the codes listed above.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * Row of upload_task. Stage 1 is dispatch and 4 upload; state 1 waits, 3 runs, 2 is paused, 4
 * cancelled, 5 done and 6 failed. Times are epoch milliseconds, 0 when not reached yet.
 */
@Data
@TableName("upload_task")
public class UploadTaskBean {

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
    /**
     * Sum of the file sizes in bytes. It is a Long, so totals above 2 GB do not overflow.
     */
    @TableField("total_size")
    private Long totalSize;
    @TableField("stage")
    private Integer stage;
    @TableField("state")
    private Integer state;
    /**
     * Epoch milliseconds when the task row was created; unlike the other times it is set from the
     * start.
     */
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
    @TableField("farm")
    private Integer farm;
    /**
     * Platform order number, repeated on each file row as order_id.
     */
    @TableField("number")
    private String number;
    /**
     * Time of the last top, so higher goes first; 0 when never topped.
     */
    @TableField("priority")
    private Long priority;

}
