/*
 * Wraps one shared Jackson ObjectMapper for converting between objects and JSON text, trees, typed
 * lists and maps. Unknown JSON fields are ignored instead of failing. Each checked IOException is
 * rethrown as a RuntimeException, and the parsing methods put the input JSON into the message.
 */
package com.syrizo.cas.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Json工具类（Jackson），忽略未知字段
 */
public class JsonUtil {

    /**
     * Configured once here and never changed afterwards, which lets Jackson's ObjectMapper be
     * shared by concurrent callers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toJsonString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (IOException e) {
            throw new RuntimeException("对象转换为json失败", e);
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new RuntimeException("json转换为对象失败：" + json, e);
        }
    }

    public static <T> List<T> toList(String json, Class<T> clazz) {
        try {
            // The constructed collection type carries clazz at runtime, so array elements become
            // instances of clazz rather than maps.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
        } catch (IOException e) {
            throw new RuntimeException("json转换为列表失败：" + json, e);
        }
    }

    public static JsonNode toNode(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (IOException e) {
            throw new RuntimeException("json解析失败：" + json, e);
        }
    }

    public static Map<String, Object> toMap(String json) {
        try {
            return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (IOException e) {
            throw new RuntimeException("json转换为Map失败：" + json, e);
        }
    }

    public static Map<String, Object> toMap(Object object) {
        // Nothing to catch here, because convertValue reports failures as an unchecked
        // IllegalArgumentException; nested objects come back as nested maps.
        return MAPPER.convertValue(object, new TypeReference<Map<String, Object>>() {});
    }
}
