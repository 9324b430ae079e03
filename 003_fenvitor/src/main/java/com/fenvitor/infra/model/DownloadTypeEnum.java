/*
 * Two download path modes, each carrying a fixed int code, 1 or 2, read through getValue.
 */
package com.fenvitor.infra.model;

public enum DownloadTypeEnum {

    /**
     * 按照配置文件的内容
     */
    FILE_SETTING(1),
    /**
     * 自定义下载路径
     */
    CUSTOM(2);

    private final int value;

    DownloadTypeEnum(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
