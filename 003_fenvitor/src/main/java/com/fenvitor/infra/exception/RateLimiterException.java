/*
 * Unchecked exception with no message or fields; its type alone signals too many requests.
 */
package com.fenvitor.infra.exception;

import java.io.Serial;

/**
 * 请求过于频繁
 */
public class RateLimiterException extends RuntimeException {

    @Serial
    private static final long serialVersionUID = 1L;
}
