/*
 * Thread factory that names each new thread with its prefix and a running number. Every thread it
 * creates wraps the given Runnable directly.
 */
package com.fenvitor.infra.model;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程工厂，线程名为 "前缀-序号"，如 "SCAN-1"
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;

    /**
     * Starts at 1 and belongs to one factory, so two factories with the same prefix both produce
     * names such as "SCAN-1".
     */
    private final AtomicInteger number = new AtomicInteger(1);

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // getAndIncrement numbers threads 1, 2, 3 even when called from several threads at once.
        // The daemon flag and priority come from the thread that calls newThread.
        return new Thread(runnable, prefix + "-" + number.getAndIncrement());
    }
}
