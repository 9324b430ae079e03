/*
 * Passes i18n placeholder arguments along a thread through one static ThreadLocal. Whoever needs
 * them sets them, whoever resolves the message reads them, and remove must follow, typically in a
 * finally block.
 */
package com.fenvitor.infra.conf;

/**
 * 当前线程的国际化消息参数，填充 i18n 消息中的占位符；用完须 remove，避免线程池复用时串到后续请求
 */
public class MessageArgsHolder {

    private static final ThreadLocal<Object[]> MESSAGE_ARGS = new ThreadLocal<>();

    private MessageArgsHolder() {
    }

    /**
     * Null when nothing was set on this thread.
     */
    public static Object[] getMessageArgs() {
        return MESSAGE_ARGS.get();
    }

    public static void setMessageArgs(Object[] args) {
        // Replaces any earlier arguments on this thread. Setting null leaves the thread's entry in
        // place, whereas remove drops it.
        MESSAGE_ARGS.set(args);
    }

    public static void remove() {
        MESSAGE_ARGS.remove();
    }
}
