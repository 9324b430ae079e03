/*
 * Turns an exception into a non-blank message and falls back to DEFAULT_ERROR_MESSAGE for null
 * input or a blank message. ExceptionUtils.getMessage puts the short class name before the
 * exception's own message.
 */
package com.fenvitor.infra.utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class DefaultExceptionUtils {
    public static final String DEFAULT_ERROR_MESSAGE = "UN KNOW ERROR";
    private DefaultExceptionUtils() {
    }

    public static String message(Exception exception) {
        if (exception == null) {
            return DEFAULT_ERROR_MESSAGE;
        }

        String message = ExceptionUtils.getMessage(exception);

        return StringUtils.isBlank(message) ? DEFAULT_ERROR_MESSAGE : message;
    }

    /**
     * Applies the same logic as the Exception overload; errors and other throwables resolve to
     * this one.
     */
    public static String message(Throwable throwable) {
        if (throwable == null) {
            return DEFAULT_ERROR_MESSAGE;
        }

        String message = ExceptionUtils.getMessage(throwable);

        return StringUtils.isBlank(message) ? DEFAULT_ERROR_MESSAGE : message;
    }
}
