/*
 * Stand-in for the maker's com.syrizo.common library (not served by any registry): a plain HTTP
 * POST of the parameters as a JSON body, returning the reply body.
 */
package com.syrizo.common.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClientUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String doJsonPost(String url, Map<String, ?> params, String charset) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("Content-Type", "application/json;charset=" + charset);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(MAPPER.writeValueAsString(params).getBytes(charset));
        }
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream input = in) {
                byte[] buffer = new byte[4096];
                for (int n; (n = input.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
        }
        return new String(body.toByteArray(), charset);
    }
}
