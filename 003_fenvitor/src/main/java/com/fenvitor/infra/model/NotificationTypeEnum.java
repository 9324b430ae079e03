/*
 * Notification kinds, each mapped to a fixed int code from 1 to 3, read through getValue.
 */
package com.fenvitor.infra.model;

public enum NotificationTypeEnum {

    GENERAL(1),
    REFRESH_LIST(2),
    REFRESH_MODEL_DOWNLOAD_LIST(3);

    private final int value;
    public int getValue() {
        return value;
    }
    NotificationTypeEnum(final int value) {
        this.value = value;
    }
}
