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

    public BusinessException(ResultCodeEnum codeEnum) {
        super(codeEnum.getMessage());
        this.codeEnum = codeEnum;
    }

    /**
     * The message replaces the text of the shared codeEnum constant (ResultCodeEnum.setMessage),
     * because the advice answers with getCodeEnum().getMessage(). A null message keeps the text.
     */
    public BusinessException(ResultCodeEnum codeEnum, String message) {
        super(message);
        this.codeEnum = message == null ? codeEnum : codeEnum.setMessage(message);
    }

    public ResultCodeEnum getCodeEnum() {
        return codeEnum;
    }

    public Object getData() {
        return data;
    }
}
