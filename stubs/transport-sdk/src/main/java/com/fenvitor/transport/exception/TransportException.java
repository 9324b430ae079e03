// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.exception;

import lombok.Getter;

/**
 * A failed transport call. errorCode is the "code" of the transporter's error reply (e.g. "11" for a
 * rejected or expired token), the HTTP status when the reply has no code, or "IO" for a local or
 * network I/O failure.
 */
@Getter
public class TransportException extends RuntimeException {
    private final String errorCode;
    private final String errorMessage;

    public TransportException(String errorCode, String errorMessage) {
        super(errorCode + ":" + errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public TransportException(String errorCode, String errorMessage, Throwable cause) {
        super(errorCode + ":" + errorMessage, cause);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
