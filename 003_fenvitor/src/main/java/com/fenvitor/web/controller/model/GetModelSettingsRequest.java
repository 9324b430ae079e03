package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * No fields, so all instances compare equal and each one hashes to the constant 1.
 */
@Schema(name = "获取模型库设置请求实体")
public class GetModelSettingsRequest implements Serializable {
    /**
     * Fixed so serialized instances written earlier still deserialize.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof GetModelSettingsRequest)) return false;
        final GetModelSettingsRequest other = (GetModelSettingsRequest) o;
        if (!other.canEqual((Object) this)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof GetModelSettingsRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        return result;
    }

    @Override
    public String toString() {
        return "GetModelSettingsRequest()";
    }
}
