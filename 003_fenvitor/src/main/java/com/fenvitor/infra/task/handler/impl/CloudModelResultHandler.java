/*
 * Turns a cloud-model result message into a main-image result download record, but only when the
 * client's automatic result push setting is on. Null messages and a disabled setting are logged
 * and dropped. For the rest, the farm, job, order, submit date and job IDs go to the cloud-model
 * download manager, with the parent of the message's result directory as the location.
 */
package com.fenvitor.infra.task.handler.impl;

import com.fenvitor.infra.model.DownloadFileEnum;
import com.fenvitor.infra.model.ResultFileEnum;
import com.fenvitor.infra.task.handler.IHandler;
import com.fenvitor.infra.task.message.CloudModelResultMessage;
import com.fenvitor.web.controller.model.GetClientSettingsRequest;
import com.fenvitor.web.controller.model.GetClientSettingsResponse;
import com.fenvitor.web.manager.ICloudModelDownloadManager;
import com.fenvitor.web.manager.IUserManager;

import jakarta.annotation.Resource;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @describe 云模型结果拉取处理
 */
@Component
public class CloudModelResultHandler implements IHandler<CloudModelResultMessage> {

    private static final Logger log = LoggerFactory.getLogger(CloudModelResultHandler.class);
    @Resource
    private ICloudModelDownloadManager iCloudModelDownloadManager;
    @Resource
    private IUserManager iUserManager;

    @Override
    public void process(CloudModelResultMessage message) {
        if (message == null) {
            log.info("解析到的结果文件消息为空");
            return;
        }
        // Settings are fetched again for every message with an empty request, so a changed setting
        // applies from the next message onward.
        GetClientSettingsResponse clientSettings = iUserManager.getClientSettings(new GetClientSettingsRequest());
        // A null flag counts as off, the same as false. The null test comes first so the Boolean
        // is never unboxed while null.
        if (clientSettings.getResultAutoPush() == null || !clientSettings.getResultAutoPush()) {
            log.info("客户端未开启结果文件自动推送");
            return;
        }
        // Only the parent directory is passed on. For example, a resultDir of /data/job/out
        // reaches the manager as /data/job.
        Path path = Paths.get(message.getResultDir());
        iCloudModelDownloadManager.saveDownloadFileData(message.getFarmId(), message.getJobName(), message.getMaxTarget(), message.getOrderId(), path.getParent().toString(),
                message.getSubmitDate(), message.getJobId(), message.getExecuteJobId(), DownloadFileEnum.RESULT.getValue(), ResultFileEnum.MAIN_IMAGE.getValue());
    }
}
