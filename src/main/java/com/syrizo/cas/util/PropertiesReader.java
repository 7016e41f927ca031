/*
 * Loads a classpath properties file decoded as UTF-8. A missing resource gives an empty Properties
 * instead of an error, and a read failure is rethrown unchecked.
 */
package com.syrizo.cas.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 从classpath读取properties文件（UTF-8）
 */
public class PropertiesReader {

    public static Properties getProperties(String name) {
        Properties properties = new Properties();
        // The class loader resolves the name without a leading slash, for example
        // cas-client.properties.
        InputStream in = PropertiesReader.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            return properties;
        }
        // Closing the reader also closes the underlying stream.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new RuntimeException("读取配置文件失败：" + name, e);
        }
        return properties;
    }
}
