package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * No fields, so all instances compare equal and each one hashes to the constant 1.
 */
@Schema(name = "获取客户端设置请求实体")
public class GetClientSettingsRequest implements Serializable {
    /**
     * Fixed so serialized instances written earlier still deserialize.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof GetClientSettingsRequest)) return false;
        final GetClientSettingsRequest other = (GetClientSettingsRequest) o;
        if (!other.canEqual((Object) this)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof GetClientSettingsRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        return result;
    }

    @Override
    public String toString() {
        return "GetClientSettingsRequest()";
    }
}
