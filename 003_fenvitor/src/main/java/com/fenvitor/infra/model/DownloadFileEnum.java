/*
 * Enumerates downloadable file kinds, each paired with a fixed integer code from 1 to 7, read
 * through getValue.
 */
package com.fenvitor.infra.model;

public enum DownloadFileEnum {

    RESULT(1),

    RESULT_THUMBNAIL(2),

    LOG(3),

    SOURCE(4),

    MIDDLE_FILE(5),

    CLOUD_MODEL(6),

    JUST_EASY_MODEL(7);

    private final Integer value;

    public Integer getValue() {
        return this.value;
    }

    DownloadFileEnum(final Integer value) {
        this.value = value;
    }
}
