/*
 * Loads two classpath properties files into one static map at most once and serves lookups from
 * it. load copies cas-client-base.properties first and cas-client.properties second, so a key in
 * both ends up with the second file's value. Callers should call load before get or getAll; until
 * then both see an empty map.
 */
package com.syrizo.cas.util;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 环境配置文件
 *
 */
public class EnvProperties {

    private static final Logger log = LoggerFactory.getLogger(EnvProperties.class);

    // 环境配置属性信息
    private static final Map<String, String> envMap = new ConcurrentHashMap<>();

    // 是否已加载配置
    private static volatile boolean hasLoad = false;


    /**
     * Synchronized together with hasLoad, so concurrent or repeated calls load the files only
     * once.
     */
    public static synchronized void load() {
        if (!hasLoad) {
            final Properties baseProperties = PropertiesReader.getProperties("cas-client-base.properties");
            baseProperties.stringPropertyNames().stream().
                    filter(Objects::nonNull).
                    map(Object::toString).
                    forEach(k -> {
                        envMap.put(k, baseProperties.getProperty(k));
                    });

            final Properties properties = PropertiesReader.getProperties("cas-client.properties");
            properties.stringPropertyNames().stream().
                    filter(Objects::nonNull).
                    map(Object::toString).
                    forEach(k -> {
                        envMap.put(k, properties.getProperty(k));
                    });
            // Set only after both files are copied, so if a read throws, a later call tries again.
            hasLoad = true;
            log.info("加载cas配置文件完毕，配置信息为：{}", properties);
        }
    }


    public static String get(String name, String defaultValue) {
        String value = envMap.get(name);
        // A value of only whitespace, such as "  ", counts as blank and returns defaultValue.
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    public static String get(String name) {
        // A missing key yields "" rather than null.
        return get(name, "");
    }

    public static Map<String, String> getAll() {
        // A read-only live view, so entries added by a later load show up in it.
        return Collections.unmodifiableMap(envMap);
    }

}
