/*
 * Generic reply wrapper for transporter calls, whose data type is fixed per call.
 */
package com.fenvitor.infra.api.transporter.supports;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;

/**
 * Envelope of every transporter reply: {@code {"code": 200, "message": "...", "data": ...}}.
 * Only code 200 counts as success; data holds the reply type of the call.
 *
 * <p>The transporter paths, relative to the transporter endpoint, are listed in
 * stubs/remote-services/README.md. Every call carries the JWT in the X-JWT-TOKEN header.
 * Query values are put in as they are: TransporterApi passes the URL as a String template, so
 * RestTemplate encodes it once itself (a pre-encoded value would be encoded a second time).
 */
@Data
public class TransporterResult<T> {

    /**
     * Compared with code in isSuccessful, so other 2xx values count as failures.
     */
    public static final int SUCCESS_CODE = 200;

    private Integer code;

    private String message;

    private T data;

    /**
     * Not a JSON property: derived from code only.
     */
    @JsonIgnore
    public boolean isSuccessful() {
        // The null check guards the unboxing of code. A reply without a code, or with 201, is not
        // successful.
        return code != null && code == SUCCESS_CODE;
    }
}
