package com.fenvitor.infra.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JacksonUtil {

    private static final Logger log = LoggerFactory.getLogger(JacksonUtil.class);

    /**
     * Blank content and any parse failure both return null, so callers cannot tell empty input
     * from bad input.
     */
    public static <T> T readValue(ObjectMapper objectMapper, String content, Class<T> valueType) {
        try {
            if (StringUtils.isBlank(content)) {
                return null;
            } else {
                return objectMapper.readValue(content, valueType);
            }
        } catch (Exception e) {
            log.error("string to json object error", e);
            return null;
        }
    }

    /**
     * A null value gives null rather than the JSON text "null".
     */
    public static String writeValueAsString(ObjectMapper objectMapper, Object value) {
        try {
            if (value == null) {
                return null;
            } else {
                return objectMapper.writeValueAsString(value);
            }
        } catch (JsonProcessingException e) {
            log.error("json object to string error", e);
            return null;
        }
    }

    /**
     * Returns null when the key is absent or its value cannot be read as a String. The error log
     * here does not include the exception.
     */
    public static String jsonNodeToString(ObjectMapper objectMapper, JsonNode jsonNode, String key) {
        try {
            if (!jsonNode.has(key)) {
                return null;
            }
            JsonNode obj = jsonNode.get(key);
            return obj.traverse(objectMapper).readValueAs(String.class);
        } catch (Exception e) {
            log.error("jsonNodeToString error");
            return null;
        }
    }

}
