/*
 * Calls IMessageManager.readMessageQueue once per run and logs before and after. Any exception is
 * caught and logged, so the end message is still written and nothing propagates out of run.
 */
package com.fenvitor.infra.task;

import com.fenvitor.web.manager.IMessageManager;

import jakarta.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MessageQueueReader implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(MessageQueueReader.class);

    @Resource
    private IMessageManager imessageManager;

    @Override
    public void run() {
        log.info("开始读取消息队列数据");
        try {
            imessageManager.readMessageQueue();
        } catch (Exception e) {
            log.error("读取消息队列时发生错误: ", e);
        }
        log.info("结束读取消息队列数据");
    }
}
