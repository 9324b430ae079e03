/*
 * Maps one row of the cloud_model_task table to a MyBatis-Plus entity, with Lombok generating
 * accessors, equals, hashCode and toString.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("cloud_model_task")
public class CloudModelTaskBean {
    
    /**
     * task_id is the primary key and the only column that CloudModelTaskMapper.insertIgnore
     * writes; every column, date included, is held as a String.
     */
    @TableId("task_id")
    private String taskId; 
    @TableField("file_name")
    private String fileName;
    @TableField("submit_date")
    private String submitDate;
    @TableField("max_target")
    private String maxTarget;
    @TableField("order_id")
    private String orderId;
    @TableField("result_dir")
    private String resultDir;
    @TableField("log_dir")
    private String logDir;
    @TableField("source_dir")
    private String sourceDir;
    
}
