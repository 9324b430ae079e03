package com.fenvitor.web.manager;

import com.fenvitor.web.controller.model.TaskRunningCountResponse;

/**
 * 任务管理
 */
public interface ITaskManager {

    //运行中任务数
    TaskRunningCountResponse getRunningTaskCount();

}
