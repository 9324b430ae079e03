/*
 * Records a thumbnail download for a result message through the download manager, using the
 * thumbnail download type and result-file kind. It does not check the client's auto-push setting,
 * so every non-null message is recorded.
 */
package com.fenvitor.infra.task.handler.impl;

import com.fenvitor.infra.model.DownloadFileEnum;
import com.fenvitor.infra.model.ResultFileEnum;
import com.fenvitor.infra.task.handler.IHandler;
import com.fenvitor.infra.task.message.ResultMessage;
import com.fenvitor.web.manager.IDownloadManager;

import jakarta.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @describe 缩略图处理
 */
@Component
public class ThumbnailHandler implements IHandler<ResultMessage> {

    private static final Logger log = LoggerFactory.getLogger(ThumbnailHandler.class);
    @Resource
    private IDownloadManager iDownloadManager;

    @Override
    public void process(ResultMessage message) {
        if (message == null) {
            log.info("解析到的缩略图消息为空");
            return;
        }
        // Takes the same arguments as ResultHandler's call, except the last two, which select the
        // thumbnail download type and thumbnail result kind.
        iDownloadManager.saveDownloadFileData(message.getSubJobId(), message.getFarmId(), message.getJobName(), message.getCamera(), message.getOrderId(), message.getResultDir(),
                message.getSubmitDate(), message.getJobId(), message.getExecuteJobId(), DownloadFileEnum.RESULT_THUMBNAIL.getValue(), ResultFileEnum.THUMBNAIL.getValue());
    }
}
