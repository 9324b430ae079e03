package com.fenvitor.infra.task.handler;

/**
 * 消息处理器接口定义
 */
public interface IHandler<T> {
    /**
     * 消息处理
     *
     * @param message 要处理的消息
     */
    void process(T message);
}
