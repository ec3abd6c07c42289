/*
 * Converts between JSON text and Java objects through one ObjectMapper, built once when the class
 * loads and shared by every call. Reading throws IOException on bad input; writing returns null
 * instead.
 */
package com.prilaren.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * One shared Jackson ObjectMapper. Unknown JSON properties are skipped.
 */
public class JsonUtil {

    /**
     * With FAIL_ON_UNKNOWN_PROPERTIES off, fields the target class lacks are dropped instead of
     * failing the whole read.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T> T readValue(String json, Class<T> type) throws IOException {
        return mapper.readValue(json, type);
    }

    /**
     * The TypeReference form keeps generic arguments, such as List<UserInfo>, that a Class cannot
     * carry.
     */
    public static <T> T readValue(String json, TypeReference<T> type) throws IOException {
        return mapper.readValue(json, type);
    }

    /**
     * Returns null when the object cannot be written.
     */
    public static String writeValueAsString(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }
}
