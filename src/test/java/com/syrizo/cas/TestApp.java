package com.syrizo.cas;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import standin.StandInServer;

/**
 * The app as Jetty starts it (annotation scan of target/classes, the real web start), the stand-in
 * server on 8090, and a small cookie-keeping HTTP client.
 */
public final class TestApp {

    public static final String APP = "http://localhost:8080";
    public static final String CAS = "http://localhost:8090/cas";
    public static final String COOKIE = "_const_syrizo_jsession_id_";
    public static final ObjectMapper JSON = new ObjectMapper();

    private static WebAppContext node;

    public static synchronized WebAppContext start() throws Exception {
        if (node == null) {
            StandInServer.start(8090);
            node = startNode(8080);
        }
        return node;
    }

    public static WebAppContext startNode(int port) throws Exception {
        Server server = new Server(port);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/");
        context.setResourceBase(Files.createTempDirectory("webapp").toString());
        context.setParentLoaderPriority(true);
        context.setConfigurations(new Configuration[] {new AnnotationConfiguration(), new WebInfConfiguration(), new WebXmlConfiguration()});
        context.getMetaData().setWebInfClassesDirs(Collections.singletonList(Resource.newResource(new File("target/classes"))));
        server.setHandler(context);
        server.start();
        return context;
    }

    public static WebApplicationContext spring() throws Exception {
        return WebApplicationContextUtils.getRequiredWebApplicationContext(start().getServletContext());
    }

    public static StringRedisTemplate redis() throws Exception {
        return spring().getBean(StringRedisTemplate.class);
    }

    public static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /** Logs in at the CAS stand-in and comes back with the ticket, as a browser does. */
    public static Browser login(String username) throws Exception {
        start();
        Browser browser = new Browser();
        Response cas = browser.get(CAS + "/login?service=" + enc(APP + "/ac/currentAccount.json") + "&username=" + username);
        browser.ticket = cas.location.substring(cas.location.indexOf("ticket=") + 7);
        browser.get(cas.location);
        return browser;
    }

    public static final class Response {
        public int status;
        public String location;
        public String body;
        public List<String> setCookies = Collections.emptyList();

        public JsonNode json() throws Exception {
            return JSON.readTree(body);
        }
    }

    public static final class Browser {
        public final Map<String, String> cookies = new LinkedHashMap<>();
        public String ticket;

        public String cookie() {
            return cookies.get(COOKIE);
        }

        public Response get(String url, String... headers) throws Exception {
            return send("GET", url, null, null, headers);
        }

        public Response post(String url, String contentType, String body, String... headers) throws Exception {
            return send("POST", url, contentType, body, headers);
        }

        private Response send(String method, String url, String contentType, String body, String... headers) throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setInstanceFollowRedirects(false);
            StringBuilder cookieHeader = new StringBuilder();
            cookies.forEach((k, v) -> cookieHeader.append(cookieHeader.length() > 0 ? "; " : "").append(k).append('=').append(v));
            if (cookieHeader.length() > 0) {
                conn.setRequestProperty("Cookie", cookieHeader.toString());
            }
            for (int i = 0; i < headers.length; i += 2) {
                conn.setRequestProperty(headers[i], headers[i + 1]);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            Response response = new Response();
            response.status = conn.getResponseCode();
            response.location = conn.getHeaderField("Location");
            conn.getHeaderFields().forEach((name, values) -> {
                if ("Set-Cookie".equalsIgnoreCase(name)) {
                    response.setCookies = values;
                }
            });
            for (String setCookie : response.setCookies) {
                String[] pair = setCookie.split(";")[0].split("=", 2);
                if (setCookie.contains("Max-Age=0")) {
                    cookies.remove(pair[0]);
                } else {
                    cookies.put(pair[0], pair[1]);
                }
            }
            InputStream in = response.status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream input = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = input.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
            }
            response.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            return response;
        }
    }
}
