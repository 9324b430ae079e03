/*
 * Unchecked exception with no message or fields; its type alone signals a missing login.
 */
package com.fenvitor.infra.exception;

import java.io.Serial;

/**
 * 未认证
 */
public class UnauthorizedException extends RuntimeException {

    @Serial
    private static final long serialVersionUID = 1L;
}
