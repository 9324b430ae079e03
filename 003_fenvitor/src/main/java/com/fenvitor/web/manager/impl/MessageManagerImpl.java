/*
 * Pulls a batch of job messages from the XMax API, turns each one into a typed message object
 * according to its type code, passes it to the handler registered for that type, and then deletes
 * it on the server. A message with an unknown type code, or with no registered handler, is deleted
 * without being processed. The notification methods build a NotificationRequest and send it
 * through the same API. For DownloadFileBean records, the bean type and the temp path decide
 * whether to notify, and a request goes out only when the client's resultAutoOpen setting is true.
 */
package com.fenvitor.web.manager.impl;

import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.api.xmax.supports.JobMessageQueryResponse;
import com.fenvitor.infra.api.xmax.supports.NotificationRequest;
import com.fenvitor.infra.model.MessageTypeEnum;
import com.fenvitor.infra.model.NotificationTypeEnum;
import com.fenvitor.infra.task.handler.HandlerRegister;
import com.fenvitor.infra.task.handler.IHandler;
import com.fenvitor.infra.task.message.CloudModelResultMessage;
import com.fenvitor.infra.task.message.CommonMessage;
import com.fenvitor.infra.task.message.MiddleStoreMessage;
import com.fenvitor.infra.task.message.ResultMessage;
import com.fenvitor.infra.task.message.SourceMessage;
import com.fenvitor.infra.task.message.ThumbnailMessage;
import com.fenvitor.infra.utils.JacksonUtil;
import com.fenvitor.web.controller.model.GetClientSettingsRequest;
import com.fenvitor.web.controller.model.GetClientSettingsResponse;
import com.fenvitor.web.manager.IMessageManager;
import com.fenvitor.web.manager.IUserManager;
import com.fenvitor.web.repository.entity.CloudModelDownloadFileBean;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Resource;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 消息管理实现.
 */
@Component
public class MessageManagerImpl implements IMessageManager {

    private static final Logger log = LoggerFactory.getLogger(MessageManagerImpl.class);

    @Resource
    private XMaxApi xMaxApi;

    @Resource
    private ObjectMapper objectMapper;

    @Resource
    private HandlerRegister handlerRegister;

    @Resource
    private IUserManager userManager;

    @Override
    public void readMessageQueue() {
        // Each call fetches one batch. A null or empty batch ends the call before anything is
        // processed or deleted.
        List<JobMessageQueryResponse> jobMessageQueryResponses = xMaxApi.queryMessage();
        if (CollectionUtils.isEmpty(jobMessageQueryResponses)) {
            log.info("从服务端拉取到的消息为空");
            return;
        }
        for (JobMessageQueryResponse jobMessageQueryResponse : jobMessageQueryResponses) {
            // A type code with no matching enum value comes back as null here. That message is
            // removed so it is not handed to any handler.
            MessageTypeEnum messageTypeEnum = MessageTypeEnum.fromCode(jobMessageQueryResponse.getType());
            if (messageTypeEnum == null) {
                log.info("未知的消息类型");
                deleteMessage(jobMessageQueryResponse.getId());
                continue;
            }
            // The handler is looked up by enum value alone. The same handler instance then
            // receives whichever concrete message class the switch below builds.
            IHandler handler = handlerRegister.obtain(messageTypeEnum);
            if (handler == null) {
                log.error("未找到合适的处理器");
                deleteMessage(jobMessageQueryResponse.getId());
                continue;
            }
            // The JSON content is parsed into the message class that matches the type, and that
            // object is passed to the handler. If parsing or process throws, the exception leaves
            // the loop before the delete call, so this message and the rest of the batch stay on
            // the server.
            switch (messageTypeEnum) {
                case COMMON:
                    CommonMessage commonMessage = JacksonUtil.readValue(objectMapper, jobMessageQueryResponse.getContent(), CommonMessage.class);
                    handler.process(commonMessage);
                    break;
                case RESULT_FILE:
                    ResultMessage resultMessage = JacksonUtil.readValue(objectMapper, jobMessageQueryResponse.getContent(), ResultMessage.class);
                    handler.process(resultMessage);
                    break;
                case MIDDLE_STORE:
                    MiddleStoreMessage middleStoreMessage = JacksonUtil.readValue(objectMapper, jobMessageQueryResponse.getContent(), MiddleStoreMessage.class);
                    handler.process(middleStoreMessage);
                    break;
                case THUMBNAIL:
                    ThumbnailMessage thumbnailMessage = JacksonUtil.readValue(objectMapper, jobMessageQueryResponse.getContent(), ThumbnailMessage.class);
                    handler.process(thumbnailMessage);
                    break;
                case SOURCE_FILE:
                    SourceMessage sourceMessage = JacksonUtil.readValue(objectMapper, jobMessageQueryResponse.getContent(), SourceMessage.class);
                    handler.process(sourceMessage);
                    break;
                case CLOUD_MODEL_RESULT_FILE:
                    CloudModelResultMessage cloudModelResultMessage = JacksonUtil.readValue(objectMapper, jobMessageQueryResponse.getContent(), CloudModelResultMessage.class);
                    handler.process(cloudModelResultMessage);
                    break;
                // This covers any enum value not listed above. It only logs, and the message is
                // still deleted after the switch.
                default:
                    log.info("未找到消息处理器");
            }
            // 删除消息
            deleteMessage(jobMessageQueryResponse.getId());
        }
    }

    /**
     * A null id is logged but causes no remote call, so such a message is never deleted.
     */
    private void deleteMessage(Integer id) {
        log.info("删除消息");
        if (id != null) {
            xMaxApi.deleteMessage(id);
        }
    }

    /**
     * Chooses whether to notify based on the bean's numeric type. Every path that notifies goes
     * through the private overload, which also checks the auto-open setting.
     */
    @Override
    public void pushNotification(DownloadFileBean downloadFileBean, String tempPath) {
        // Client settings are loaded once on every call, even when the type falls through to the
        // default branch and nothing is sent.
        GetClientSettingsResponse clientSettings = userManager.getClientSettings(new GetClientSettingsRequest());
        switch (downloadFileBean.getType()) {
            // For type 1 with a non-blank temp path, a notification goes out only when
            // Paths.get(tempPath) has no parent. For example, "job1" has no parent and notifies,
            // while "job1/sub" has the parent "job1" and does not.
            case 1:
                // 如果存在临时目录
                if (StringUtils.isNotBlank(tempPath)) {
                    Path path = Paths.get(tempPath);
                    // 临时目录没有父目录时才通知
                    if (path.getParent() == null) {
                        pushNotification(downloadFileBean, clientSettings);
                    }
                } else {
                    // 直接提醒xmax弹框
                    pushNotification(downloadFileBean, clientSettings);
                }
                break;
            // Types 3, 4 and 5 notify without looking at the temp path. Any other type value sends
            // nothing.
            case 3:
            case 4:
            case 5:
                // 直接提醒xmax弹框
                pushNotification(downloadFileBean, clientSettings);
                break;
            default:
                log.info("不发送消息");
        }
    }

    /**
     * Sends free text as a GENERAL notification with no file path set.
     */
    @Override
    public void pushNotification(String content) {
        NotificationRequest request = new NotificationRequest();
        request.setType(NotificationTypeEnum.GENERAL.getValue());
        request.setMessage(content);
        // 推送通知
        xMaxApi.pushNotification(request);
    }

    /**
     * Unlike the DownloadFileBean path, this sends the root path without checking client settings
     * and without setting a notification type. A blank root sends nothing.
     */
    @Override
    public void pushNotification(CloudModelDownloadFileBean cloudModelDownloadFileBean) {
        log.info("往客户端发送消息 {}", cloudModelDownloadFileBean);
        if (StringUtils.isBlank(cloudModelDownloadFileBean.getRoot())) {
            return;
        }
        NotificationRequest request = new NotificationRequest();
        // 文件路径
        request.setFilePath(cloudModelDownloadFileBean.getRoot());
        // 推送通知
        xMaxApi.pushNotification(request);
    }

    private void pushNotification(DownloadFileBean downloadFileBean, GetClientSettingsResponse clientSettings) {
        log.info("往客户端发送消息 {}", downloadFileBean);
        // A null resultAutoOpen counts as switched off. Only an explicit true sends the file path
        // notification.
        if (clientSettings.getResultAutoOpen() != null && clientSettings.getResultAutoOpen()) {
            NotificationRequest request = new NotificationRequest();
            // 文件路径
            request.setFilePath(downloadFileBean.getRoot());
            // 推送通知
            xMaxApi.pushNotification(request);
        } else {
            log.info("客户端未开启自动打开目录设置");
        }
    }
}
