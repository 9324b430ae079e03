/*
 * Keeps a platform reply as an ordered map of name to value. On reading, Jackson calls setProperty
 * for each JSON field that no declared property matches. On writing, getProperties spreads the map
 * back out as top-level fields, so the reply reaches the local caller with its shape unchanged.
 */
package com.fenvitor.infra.api.xmax.supports;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

import java.io.Serial;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A platform reply that the client passes through: it reads none of its fields, so every field
 * the platform sends is kept as it is and written back unchanged to the caller of the local API.
 */
@Data
public abstract class PassThroughResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Lombok makes no setter, so the map object is never replaced. LinkedHashMap writes fields
     * back in the order they were read.
     */
    @Setter(AccessLevel.NONE)
    private Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    @JsonAnySetter
    public void setProperty(String name, Object value) {
        // A repeated name overwrites the earlier value but keeps its first position in the map.
        properties.put(name, value);
    }
}
