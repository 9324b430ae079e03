/*
 * Writes task rows keyed by task_id on the download-file data source. insertIgnore creates a
 * task's row, after which each save method overwrites its own set of columns for that task id. A
 * save for a task whose row was never created matches nothing and changes nothing. Exceptions in
 * the save methods are logged at info level and swallowed, so callers are not told about failed
 * writes.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.web.repository.entity.TaskBean;
import com.fenvitor.web.repository.mapper.TaskMapper;
import com.fenvitor.web.service.ITaskService;

import jakarta.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@DS("download-file")
public class TaskServiceImpl extends ServiceImpl<TaskMapper, TaskBean> implements ITaskService {
    private static final Logger log = LoggerFactory.getLogger(TaskServiceImpl.class);
    @Resource
    private TaskMapper taskMapper;


    @Override
    public void insertIgnore(String taskId) {
        taskMapper.insertIgnore(taskId);
    }

    @Override
    public void saveLogDir(TaskBean taskBean) {
        try {
            UpdateWrapper<TaskBean> updateWrapper = new UpdateWrapper<>();
            // UpdateWrapper writes each value as given, so a null field in the bean clears its
            // column. camera and order_id are also written by saveResultDir, so whichever save
            // runs last wins.
            updateWrapper.set("log_dir", taskBean.getLogDir());
            updateWrapper.set("camera", taskBean.getCamera());
            updateWrapper.set("order_id", taskBean.getOrderId());
            updateWrapper.eq("task_id", taskBean.getTaskId());
            update(updateWrapper);
        } catch (Exception e) {
            log.info("saveLogDir error", e);
        }
    }

    @Override
    public void saveSourceDir(TaskBean taskBean) {
        try {
            UpdateWrapper<TaskBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("source_dir", taskBean.getSourceDir());
            // order_id is written by all three save methods, so each call must carry the current
            // order id or it will overwrite the stored one.
            updateWrapper.set("order_id", taskBean.getOrderId());
            updateWrapper.eq("task_id", taskBean.getTaskId());
            update(updateWrapper);
        } catch (Exception e) {
            log.info("saveSourceDir error", e);
        }
    }

    @Override
    public void saveResultDir(TaskBean taskBean) {
        try {
            UpdateWrapper<TaskBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("file_name", taskBean.getFileName());
            updateWrapper.set("camera", taskBean.getCamera());
            updateWrapper.set("order_id", taskBean.getOrderId());
            updateWrapper.set("result_dir", taskBean.getResultDir());
            // submit_date is the column that cleanExpiredData compares, so a task saved without
            // one is never matched by that cleanup.
            updateWrapper.set("submit_date", taskBean.getSubmitDate());
            updateWrapper.eq("task_id", taskBean.getTaskId());
            update(updateWrapper);
        } catch (Exception e) {
            log.info("saveResultDir error", e);
        }
    }

    @Override
    public void cleanExpiredData(String expiredTime) {
        // This removes every task row whose submit_date is less than the given string in the
        // database's comparison. The wrapper acts only as the where condition.
        taskMapper.delete(new UpdateWrapper<TaskBean>().lt("submit_date", expiredTime));
    }
}
