// Stand-in: reply envelopes of the stand-in services (farm manager Result, transporter result).
package com.standin.remote.web;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public final class Replies {

    private Replies() {
    }

    /** Farm manager reply, shaped like com.fenvitor.infra.model.Result: code 1 is success. */
    public static ResponseEntity<Map<String, Object>> managerOk(Object data) {
        return ResponseEntity.ok(envelope(1, "Success", data));
    }

    public static ResponseEntity<Map<String, Object>> managerUnauthorized() {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(envelope(11, "Unauthorized", null));
    }

    /** Transporter reply, shaped like TransporterResult: code 200 is success. */
    public static ResponseEntity<Map<String, Object>> transporterOk(Object data) {
        return ResponseEntity.ok(envelope(200, "success", data));
    }

    /** Transporter failure: HTTP 200 with a non-200 code, as TransporterApi reads it. */
    public static ResponseEntity<Map<String, Object>> transporterFail(int code, String message) {
        return ResponseEntity.ok(envelope(code, message, null));
    }

    public static ResponseEntity<Map<String, Object>> transporterUnauthorized() {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(envelope(401, "invalid X-JWT-TOKEN", null));
    }

    /** Platform reply, shaped like XmaxResult: two levels, code 200 is success. */
    public static ResponseEntity<Map<String, Object>> platformOk(Object data) {
        return ResponseEntity.ok(envelope(200, "success", envelope(200, "success", data)));
    }

    /** Platform reply whose called service refused: gateway level 200, service level code. */
    public static ResponseEntity<Map<String, Object>> platformFail(int code, String message) {
        return ResponseEntity.ok(envelope(200, "success", envelope(code, message, null)));
    }

    /** Platform gateway refusal of the auth token: HTTP 401, gateway level 401. */
    public static ResponseEntity<Map<String, Object>> platformUnauthorized() {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(envelope(401, "invalid auth token", null));
    }

    public static Map<String, Object> envelope(int code, String message, Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", message);
        body.put("data", data);
        return body;
    }
}
