/*
 * Turns a result-file message into a main-image result download record through the download
 * manager, but only when the client's automatic result push setting is on. Null messages and a
 * disabled setting are logged and dropped. Unlike the cloud-model handler, it passes the sub-job
 * ID and camera, and it passes the result directory unchanged.
 */
package com.fenvitor.infra.task.handler.impl;

import com.fenvitor.infra.model.DownloadFileEnum;
import com.fenvitor.infra.model.ResultFileEnum;
import com.fenvitor.infra.task.handler.IHandler;
import com.fenvitor.infra.task.message.ResultMessage;
import com.fenvitor.web.controller.model.GetClientSettingsRequest;
import com.fenvitor.web.controller.model.GetClientSettingsResponse;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.manager.IUserManager;

import jakarta.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @describe 结果文件处理
 */
@Component
public class ResultHandler implements IHandler<ResultMessage> {

    private static final Logger log = LoggerFactory.getLogger(ResultHandler.class);
    @Resource
    private IDownloadManager iDownloadManager;
    @Resource
    private IUserManager iUserManager;

    @Override
    public void process(ResultMessage message) {
        if (message == null) {
            log.info("解析到的结果文件消息为空");
            return;
        }
        // Settings are read for every message, so a change takes effect from the next message.
        GetClientSettingsResponse clientSettings = iUserManager.getClientSettings(new GetClientSettingsRequest());
        // A null flag is treated as off. Checking for null first avoids unboxing a null Boolean.
        if (clientSettings.getResultAutoPush() == null || !clientSettings.getResultAutoPush()) {
            log.info("客户端未开启结果文件自动推送");
            return;
        }
        // The result directory is passed as received, not reduced to its parent.
        iDownloadManager.saveDownloadFileData(message.getSubJobId(), message.getFarmId(), message.getJobName(), message.getCamera(), message.getOrderId(), message.getResultDir(),
                message.getSubmitDate(), message.getJobId(), message.getExecuteJobId(), DownloadFileEnum.RESULT.getValue(), ResultFileEnum.MAIN_IMAGE.getValue());
    }
}
