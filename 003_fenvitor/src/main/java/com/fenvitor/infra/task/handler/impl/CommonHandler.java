/*
 * Forwards the text of a common message to the user as a general notification through XMaxApi.
 */
package com.fenvitor.infra.task.handler.impl;

import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.api.xmax.supports.NotificationRequest;
import com.fenvitor.infra.model.NotificationTypeEnum;
import com.fenvitor.infra.task.handler.IHandler;
import com.fenvitor.infra.task.message.CommonMessage;

import jakarta.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CommonHandler implements IHandler<CommonMessage> {

    private static final Logger log = LoggerFactory.getLogger(CommonHandler.class);

    @Resource
    private XMaxApi xMaxApi;

    @Override
    public void process(CommonMessage message) {
        // StringUtils.isNotBlank treats null, empty and whitespace-only content as blank. Such
        // messages send no notification and are dropped without logging.
        if (StringUtils.isNotBlank(message.getContent())) {
            NotificationRequest notificationRequest = new NotificationRequest();
            notificationRequest.setType(NotificationTypeEnum.GENERAL.getValue());
            notificationRequest.setMessage(message.getContent());
            xMaxApi.pushNotification(notificationRequest);
        }
    }
}
