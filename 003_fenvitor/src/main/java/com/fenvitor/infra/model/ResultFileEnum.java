/*
 * File kinds of a result, each with an integer code; declaration order differs from the codes,
 * since LOG is 3 and JSON is 4.
 */
package com.fenvitor.infra.model;

public enum ResultFileEnum {

    /**
     *  主图
     */
    MAIN_IMAGE(1),

    /**
     *  小图
     */
    THUMBNAIL(2),

    /**
     *  json文件
     */
    JSON(4),

    /**
     *  日志文件
     */
    LOG(3);

    private final Integer value;

    public Integer getValue() {
        return this.value;
    }

    ResultFileEnum(final Integer value) {
        this.value = value;
    }
}
