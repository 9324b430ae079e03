/*
 * Copies the injected MessageSource into a static field in init, so static getMessage works from
 * code outside beans, but only after Spring has run init.
 */
package com.fenvitor.infra.utils;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * 静态读取国际化消息（messages.properties），Spring 初始化本组件后可用
 */
@Component
public class MessageSourceUtils {

    private static MessageSource messageSource;

    @Resource
    private MessageSource source;

    @PostConstruct
    public void init() {
        MessageSourceUtils.messageSource = source;
    }

    /**
     * Text for the code in the current locale; a missing code returns the code itself.
     */
    public static String getMessage(String code) {
        // No message arguments are filled in, and the locale comes from LocaleContextHolder for
        // the current thread.
        return messageSource.getMessage(code, null, code, LocaleContextHolder.getLocale());
    }
}
