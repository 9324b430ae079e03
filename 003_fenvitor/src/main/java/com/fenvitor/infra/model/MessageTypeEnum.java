/*
 * Maps the numeric type codes 1 to 6 of platform messages to constants. fromCode turns a message's
 * type value back into a constant by a linear search over values().
 */
package com.fenvitor.infra.model;

/**
 * 服务端消息队列中的消息类型，code 为消息的 type 值
 */
public enum MessageTypeEnum {

    /**
     * 结果文件
     */
    RESULT_FILE(1),

    /**
     * 源文件
     */
    SOURCE_FILE(2),

    /**
     * 缩略图
     */
    THUMBNAIL(3),

    /**
     * 中途存图
     */
    MIDDLE_STORE(4),

    /**
     * 通用通知
     */
    COMMON(5),

    /**
     * 云模型结果文件
     */
    CLOUD_MODEL_RESULT_FILE(6);

    /**
     * Boxed Integer, so comparisons must use equals and not ==.
     */
    private final Integer code;

    MessageTypeEnum(final Integer code) {
        this.code = code;
    }

    /**
     * Returns null for a null or unknown code.
     */
    public static MessageTypeEnum fromCode(Integer code) {
        for (MessageTypeEnum type : values()) {
            // equals is used rather than ==, since == on boxed Integers compares identity. A null
            // code equals no constant and so falls through to null.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
