package com.alibaba.arthas;

/**
 * 指令消息类型
 *
 */
public enum Type {

    /**
     * 运行指令
     */
    RUN,

    /**
     * 停止指令
     */
    STOP,
}
