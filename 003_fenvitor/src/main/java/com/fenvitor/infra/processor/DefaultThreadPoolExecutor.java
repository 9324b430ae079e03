/*
 * Thin ThreadPoolExecutor subclass that adds no behaviour; every argument goes straight to the
 * superclass, so core and maximum size can still be changed at runtime through the inherited
 * setters.
 */
package com.fenvitor.infra.processor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 处理器线程池，池大小可由 ProcessorHolder 运行时调整
 */
public class DefaultThreadPoolExecutor extends ThreadPoolExecutor {

    public DefaultThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                     BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }
}
