/*
 * Handles a mid-job image-store message. A failure report only notifies the user. On success it
 * records the task and its result directory, saves a middle-file download record that points at
 * the message URL, and then notifies the user that the image joined the download list. Any
 * exception is logged and does not reach the caller.
 */
package com.fenvitor.infra.task.handler.impl;

import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.api.xmax.supports.NotificationRequest;
import com.fenvitor.infra.model.DownloadFileEnum;
import com.fenvitor.infra.model.NotificationTypeEnum;
import com.fenvitor.infra.task.handler.IHandler;
import com.fenvitor.infra.task.message.MiddleStoreMessage;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.TaskBean;
import com.fenvitor.web.service.IDownloadFileService;
import com.fenvitor.web.service.ITaskService;

import jakarta.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @describe 中途存图消息处理器
 */
@Component
public class MiddleStoreHandler implements IHandler<MiddleStoreMessage> {

    private static final Logger log = LoggerFactory.getLogger(MiddleStoreHandler.class);

    @Resource
    private IDownloadFileService iDownloadFileService;
    @Resource
    private ITaskService iTaskService;
    @Resource
    private XMaxApi xMaxApi;


    @Override
    public void process(MiddleStoreMessage message) {
        // Any exception is caught and logged, so process returns normally. If saveTaskBean throws,
        // the download record and the success notification are both skipped.
        try {
            if (!message.success()) {
                // The notification names the job and camera joined by an underscore. For example,
                // job scene and camera cam1 give scene_cam1 followed by the failure text.
                pushNotification(message.getJobName() + "_" + message.getCamera() + "，中途存图失败!");
                return;
            }
            // The task row is written before the download record. Both are keyed by the sub-job ID
            // as a string.
            saveTaskBean(message);
            DownloadFileBean downloadFileBean = new DownloadFileBean();
            downloadFileBean.setTaskId(String.valueOf(message.getSubJobId()));
            downloadFileBean.setRemoteId(1L);
            downloadFileBean.setPath("1");
            downloadFileBean.setSize(message.getSize());
            downloadFileBean.setName(message.getJobName());
            // The same state SourceHandler writes.
            downloadFileBean.setState(100);
            downloadFileBean.setRemark("");
            downloadFileBean.setType(DownloadFileEnum.MIDDLE_FILE.getValue());
            downloadFileBean.setStorage(1);
            downloadFileBean.setDownloaded(0);
            downloadFileBean.setUrl(message.getUrl());
            // The group ID comes from the message's jobId, while the record's own job ID is chosen
            // on the next line.
            downloadFileBean.setJobGroupId(message.getJobId());
            // Falls back to the sub-job ID when the message has no execute job ID. For example,
            // executeJobId null and subJobId 42 store 42.
            downloadFileBean.setJobId(message.getExecuteJobId() == null ? message.getSubJobId() : message.getExecuteJobId());
            downloadFileBean.setFarm(message.getFarmId());
            iDownloadFileService.save(downloadFileBean);
            // Sent only after save returns without throwing.
            pushNotification(message.getJobName() + "_" + message.getCamera() + "，中途存图已加入下载列表!");
        } catch (Exception e) {
            log.error("下载中途存图异常", e);
        }
    }

    /**
     * Builds a general-type notification with the given text. It matches
     * SourceHandler.pushNotification and is public.
     */
    public void pushNotification(String content) {
        NotificationRequest notificationRequest = new NotificationRequest();
        notificationRequest.setType(NotificationTypeEnum.GENERAL.getValue());
        notificationRequest.setMessage(content);
        xMaxApi.pushNotification(notificationRequest);
    }

    private void saveTaskBean(MiddleStoreMessage message) {
        // Both calls use the same string form of the sub-job ID. insertIgnore runs first, then
        // saveResultDir writes the name, camera, order, result directory and submit date.
        iTaskService.insertIgnore(String.valueOf(message.getSubJobId()));
        TaskBean taskBean = new TaskBean();
        taskBean.setTaskId(String.valueOf(message.getSubJobId()));
        taskBean.setFileName(message.getJobName());
        taskBean.setCamera(message.getCamera());
        taskBean.setOrderId(message.getOrderId());
        taskBean.setResultDir(message.getResultDir());
        taskBean.setSubmitDate(message.getSubmitDate());
        iTaskService.saveResultDir(taskBean);
    }
}
