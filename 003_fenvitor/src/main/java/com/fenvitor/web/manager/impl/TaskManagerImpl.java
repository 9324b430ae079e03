/*
 * Counts the upload and download work that is still active and returns both totals in a
 * TaskRunningCountResponse. It runs two MyBatis-Plus count queries, one over upload file rows and
 * one over download file rows, and each query keeps only rows whose state column is in a fixed
 * set.
 */
package com.fenvitor.web.manager.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fenvitor.infra.constant.Constants;
import com.fenvitor.web.controller.model.TaskRunningCountResponse;
import com.fenvitor.web.manager.ITaskManager;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.service.IDownloadFileService;
import com.fenvitor.web.service.IUploadFileService;

import jakarta.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TaskManagerImpl implements ITaskManager {
    private static final Logger log = LoggerFactory.getLogger(TaskManagerImpl.class);

    @Resource
    private IUploadFileService iUploadFileService;
    @Resource
    private IDownloadFileService iDownloadFileService;

    @Override
    public TaskRunningCountResponse getRunningTaskCount() {
        TaskRunningCountResponse response = new TaskRunningCountResponse();
        //上传中
        QueryWrapper<UploadFileBean> uploadQueryWrapper = new QueryWrapper<>();
        // A file counts as running while it is uploading, joining the queue, queued or syncing,
        // and files in any other state are left out of the count.
        uploadQueryWrapper.in("state", Constants.UploadFileState.UPLOADING, Constants.UploadFileState.JOIN_QUEUE,
                Constants.UploadFileState.QUEUE, Constants.UploadFileState.SYNC);
        Long uploadingCount = iUploadFileService.count(uploadQueryWrapper);
        // count returns a Long, and intValue keeps only the low 32 bits, so the value is exact
        // only below about 2.1 billion rows.
        response.setUploadingCount(uploadingCount.intValue());
        //下载中
        QueryWrapper<DownloadFileBean> downloadQueryWrapper = new QueryWrapper<>();
        // The download states are raw codes rather than named constants, so a new active download
        // state is counted only once it is added to this list.
        downloadQueryWrapper.in("state", 100, 101, 103);
        Long downloadingCount = iDownloadFileService.count(downloadQueryWrapper);
        response.setDownloadingCount(downloadingCount.intValue());

        return response;
    }
}
