/*
 * Maps one row of the task table to a MyBatis-Plus entity with Lombok accessors; its columns match
 * cloud_model_task except that camera takes the place of max_target.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("task")
public class TaskBean {
    
    /**
     * The key column, and the only one that TaskMapper.insertIgnore fills in.
     */
    @TableId("task_id")
    private String taskId; 
    @TableField("file_name")
    private String fileName;
    @TableField("submit_date")
    private String submitDate;
    @TableField("camera")
    private String camera;
    @TableField("order_id")
    private String orderId;
    @TableField("result_dir")
    private String resultDir;
    @TableField("log_dir")
    private String logDir;
    @TableField("source_dir")
    private String sourceDir;
    
}
