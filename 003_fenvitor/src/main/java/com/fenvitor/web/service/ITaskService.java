/*
 * Task rows beyond IService: insert by task id, save log, source and result directories
 * separately, and drop rows before a string cut-off.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.repository.entity.TaskBean;

public interface ITaskService extends IService<TaskBean> {

    void insertIgnore(String taskId);

    void saveLogDir(TaskBean taskBean);

    void saveSourceDir(TaskBean taskBean);

    void saveResultDir(TaskBean taskBean);

    void cleanExpiredData(String expireTime);
}
