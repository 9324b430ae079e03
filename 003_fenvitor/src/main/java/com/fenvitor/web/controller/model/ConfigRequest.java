package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Has no fields, so every instance equals every other and every hashCode is 1.
 */
@Schema(name = "配置信息请求实体")
public class ConfigRequest implements Serializable {
    /**
     * Kept fixed so earlier serialized instances still deserialize.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ConfigRequest)) return false;
        final ConfigRequest other = (ConfigRequest) o;
        if (!other.canEqual((Object) this)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ConfigRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        return result;
    }

    @Override
    public String toString() {
        return "ConfigRequest()";
    }
}
