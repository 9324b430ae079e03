/*
 * Records a source-file download for each source message and then tells the user the file was
 * added to the download list. The record uses the same fixed values as MiddleStoreHandler's and
 * differs only in its SOURCE type. It is saved through the download-file service before the
 * notification is pushed. Exceptions are logged and swallowed, so a failed save also means no
 * notification.
 */
package com.fenvitor.infra.task.handler.impl;

import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.api.xmax.supports.NotificationRequest;
import com.fenvitor.infra.model.DownloadFileEnum;
import com.fenvitor.infra.model.NotificationTypeEnum;
import com.fenvitor.infra.task.handler.IHandler;
import com.fenvitor.infra.task.message.SourceMessage;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.service.IDownloadFileService;

import jakarta.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @describe 源文件消息处理器
 */
@Component
public class SourceHandler implements IHandler<SourceMessage> {

    private static final Logger log = LoggerFactory.getLogger(SourceHandler.class);

    @Resource
    private IDownloadFileService iDownloadFileService;
    @Resource
    private XMaxApi xMaxApi;


    @Override
    public void process(SourceMessage message) {
        // Catches every exception, so the caller never sees a failure from saving or notifying.
        try {
            DownloadFileBean downloadFileBean = new DownloadFileBean();
            // The sub-job ID is stored as a string, for example 42 becomes "42".
            downloadFileBean.setTaskId(String.valueOf(message.getSubJobId()));
            downloadFileBean.setRemoteId(1L);
            downloadFileBean.setPath("1");
            downloadFileBean.setSize(message.getSize());
            downloadFileBean.setName(message.getJobName());
            // The same state MiddleStoreHandler writes.
            downloadFileBean.setState(100);
            downloadFileBean.setRemark("");
            // The SOURCE type is the only field separating these rows from middle-file rows built
            // with the same constants.
            downloadFileBean.setType(DownloadFileEnum.SOURCE.getValue());
            downloadFileBean.setStorage(1);
            downloadFileBean.setDownloaded(0);
            downloadFileBean.setUrl(message.getUrl());
            downloadFileBean.setJobGroupId(message.getJobId());
            // Uses the execute job ID when present, otherwise the sub-job ID. For example, null
            // and 42 give 42.
            downloadFileBean.setJobId(message.getExecuteJobId() == null ? message.getSubJobId() : message.getExecuteJobId());
            downloadFileBean.setFarm(message.getFarmId());
            iDownloadFileService.save(downloadFileBean);
            // Pushed only after save succeeds. The text is the job name followed by the
            // added-to-list notice.
            pushNotification(message.getJobName() + "，源文件已加入下载列表!");
        } catch (Exception e) {
            log.error("下载源文件异常", e);
        }
    }

    /**
     * Wraps the text in a general-type notification and sends it through XMaxApi. It is the same
     * as MiddleStoreHandler's method.
     */
    public void pushNotification(String content) {
        NotificationRequest notificationRequest = new NotificationRequest();
        notificationRequest.setType(NotificationTypeEnum.GENERAL.getValue());
        notificationRequest.setMessage(content);
        xMaxApi.pushNotification(notificationRequest);
    }
}
