/*
 * Deserialized shape of each XMax platform reply, parameterized by the payload type. Success must
 * be checked at both levels, because the outer code can be 200 while the inner one is not. The
 * payload is read as getData().getData() only after both checks pass.
 */
package com.fenvitor.infra.api.xmax.supports;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.ToString;

import java.io.Serial;
import java.io.Serializable;

/**
 * Reply of the XMax platform, in two levels: the outer level is the gateway's answer, the inner
 * {@link XmaxResultData} the answer of the called service, which holds the payload.
 * <pre>
 * {"code": 200, "message": "...", "data": {"code": 200, "message": "...", "data": T}}
 * </pre>
 * A level counts as successful when its code is {@value #SUCCESS_CODE}.
 */
@Data
@ToString(callSuper = true)
public class XmaxResult<T> implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Both the outer and inner isSuccessful compare against this one constant.
     */
    public static final int SUCCESS_CODE = 200;

    private Integer code;

    private String message;

    /**
     * Stays null after deserialization when the reply has no data field, so check it before
     * calling its methods.
     */
    private XmaxResultData<T> data;

    @JsonIgnore
    public boolean isSuccessful() {
        // A missing code counts as failure, and unboxing happens only after the null check. For
        // example, 200 gives true, while 500 or null gives false.
        return code != null && code == SUCCESS_CODE;
    }

    /**
     * Answer of the called service, carrying the payload.
     */
    @Data
    @ToString(callSuper = true)
    public static class XmaxResultData<T> implements Serializable {

        @Serial
        private static final long serialVersionUID = 1L;

        private Integer code;

        private String message;

        private T data;

        /**
         * Also hidden from JSON, with the same null-safe rule applied to the inner code.
         */
        @JsonIgnore
        public boolean isSuccessful() {
            return code != null && code == SUCCESS_CODE;
        }
    }
}
