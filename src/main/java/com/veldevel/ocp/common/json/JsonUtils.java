/*
 * Wraps one shared Jackson ObjectMapper for writing and reading JSON. Jackson's checked exceptions
 * are rethrown as UncheckedIOException, so callers need no try block.
 */
package com.veldevel.ocp.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

public class JsonUtils {
    /**
     * findAndRegisterModules registers every Jackson module found on the classpath, such as Java
     * time support when present. A mapper configured once may be shared across threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().findAndRegisterModules();

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T parse(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
