/*
 * Unchecked exception for a bad request parameter. It records the parameter's name beside a
 * message whose leading code decides how the message is shown.
 */
package com.fenvitor.infra.exception;

import java.io.Serial;

/**
 * 参数错误；message 以 "E" 开头时按异常码国际化，以 "DE" 开头时作为可直接展示的消息
 */
public class InvalidParameterException extends RuntimeException {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 出错的参数名
     */
    private final String field;

    /**
     * Field may be null when the error is not tied to one parameter name, since it is stored as
     * given.
     */
    public InvalidParameterException(String field, String message) {
        super(message);
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
