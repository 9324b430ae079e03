/*
 * Unchecked exception with no message or fields; its type alone signals the missing permission.
 */
package com.fenvitor.infra.exception;

import java.io.Serial;

/**
 * 无权限
 */
public class NoPermissionException extends RuntimeException {

    @Serial
    private static final long serialVersionUID = 1L;
}
