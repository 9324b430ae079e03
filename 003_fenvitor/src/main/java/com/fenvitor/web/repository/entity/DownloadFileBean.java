/*
 * MyBatis-Plus entity for one download_file row, with Lombok accessors used by saves, updates and
 * the per-state summary in DownloadFileMapper. The id comes from the database, so a new bean has a
 * null id, and the batch insert leaves the column out. The state field drives the summary, which
 * groups rows by state and sums size.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * Row of download_file: one file of a task to fetch from a farm's transporter. State 100 waits,
 * 101/103 run, 102 is paused, 200 is done and 300 failed.
 */
@Data
@TableName("download_file")
public class DownloadFileBean {

    /**
     * Assigned by SQLite on insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /**
     * Local task id (the sub job id).
     */
    @TableField("task_id")
    private String taskId;
    /**
     * Platform order number of the file.
     */
    @TableField("order_id")
    private String orderId;
    /**
     * Id of the file on the transporter.
     */
    @TableField("remote_id")
    private Long remoteId;
    @TableField("name")
    private String name;
    /**
     * Path on the farm first, the local target once the download starts.
     */
    @TableField("path")
    private String path;
    /**
     * Local folder that holds the downloaded file.
     */
    @TableField("root")
    private String root;
    /**
     * Bytes. listForStateClassify sums this per state, and SQL sum skips nulls, so a row with a
     * null size adds nothing to its group's total.
     */
    @TableField("size")
    private Long size;
    /**
     * Codes listed above. The summary query groups on this column, so each distinct value present
     * gives one FileStateClassify row.
     */
    @TableField("state")
    private Integer state;
    @TableField("remark")
    private String remark;
    /**
     * File kind, see DownloadFileEnum.
     */
    @TableField("type")
    private Integer type;
    @TableField("storage")
    private Integer storage;
    /**
     * 1 once the platform was told the file is downloaded.
     */
    @TableField("downloaded")
    private Integer downloaded;
    @TableField("url")
    private String url;
    @TableField("job_group_id")
    private Long jobGroupId;
    @TableField("job_id")
    private Long jobId;
    @TableField("farm")
    private Integer farm;
    /**
     * Epoch milliseconds, set on insert when left empty.
     */
    @TableField(value = "create_time", fill = FieldFill.INSERT)
    private Long createTime;

}
