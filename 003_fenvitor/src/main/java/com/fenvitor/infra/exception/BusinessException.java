/*
 * Unchecked exception for business failures that pairs a ResultCodeEnum with the text to send
 * back. codeEnum is fixed when the exception is built, and getMessage() carries either the enum's
 * own text or a per-throw override.
 */
package com.fenvitor.infra.exception;

import com.fenvitor.infra.model.ResultCodeEnum;

import java.io.Serial;

/**
 * 业务异常，GlobalControllerAdvice 按 codeEnum 的编码和提示语句响应
 */
public class BusinessException extends RuntimeException {

    @Serial
    private static final long serialVersionUID = 1L;

    private final ResultCodeEnum codeEnum;

    /**
     * 响应中附带的数据
     */
    private Object data;

    /**
     * codeEnum must not be null, because its getMessage() is called at once.
     */
    public BusinessException(ResultCodeEnum codeEnum) {
        super(codeEnum.getMessage());
        this.codeEnum = codeEnum;
    }

    /**
     * The message answers this exception alone (the advice answers with getMessage()); the shared
     * codeEnum keeps its text. A null message keeps the codeEnum's text.
     */
    public BusinessException(ResultCodeEnum codeEnum, String message) {
        // For example, (X, null) answers with X's text, while (X, "quota used up") answers with
        // that string and leaves X unchanged.
        super(message == null ? codeEnum.getMessage() : message);
        this.codeEnum = codeEnum;
    }

    public ResultCodeEnum getCodeEnum() {
        return codeEnum;
    }

    public Object getData() {
        return data;
    }
}
