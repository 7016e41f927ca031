package com.syrizo.cas.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syrizo.cas.TestApp;
import com.syrizo.cas.util.EnvProperties;
import com.syrizo.cas.util.PropertiesReader;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import org.junit.BeforeClass;
import org.junit.Test;

/** The two settings files and the filter parameters drawn from them. */
public class SettingsTest {

    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
    }

    @Test
    public void appFileOverridesBaseFileAndBaseFillsTheRest() {
        String base = PropertiesReader.getProperties("cas-client-base.properties").getProperty("cas.app.ignoredUrlsRegexPattern");
        assertEquals(".*\\.(js|css|png|jpg|gif|ico)$", base);
        assertEquals(base + "|^/public/.*", EnvProperties.get("cas.app.ignoredUrlsRegexPattern"));
        assertEquals("cas.logout.topic", EnvProperties.get("cas.logout.topic"));
        assertEquals("fallback", EnvProperties.get("redis.template.beanName", "fallback"));
    }

    @Test
    public void wrapperHandsMappedSettingsAndOtherwiseTheFilterParameters() throws Exception {
        FilterConfigWrapper wrapper = new FilterConfigWrapper(new FilterConfig() {
            public String getFilterName() {
                return "pcCasChainFilter";
            }

            public ServletContext getServletContext() {
                return null;
            }

            public String getInitParameter(String name) {
                return "targetFilterLifecycle".equals(name) ? "true" : "logOutPage".equals(name) ? "/bye" : null;
            }

            public Enumeration<String> getInitParameterNames() {
                return Collections.enumeration(Collections.singletonList("targetFilterLifecycle"));
            }
        });
        assertEquals("http://localhost:8080", wrapper.getInitParameter("serverName"));
        assertEquals("http://localhost:8090/cas/login", wrapper.getInitParameter("casServerLoginUrl"));
        assertEquals("http://localhost:8090/cas", wrapper.getInitParameter("casServerUrlPrefix"));
        assertEquals("http://localhost:8080/ac/logout.do", wrapper.getInitParameter("logOutPage"));
        assertEquals("true", wrapper.getInitParameter("ajaxRequestUnReDirect"));
        assertEquals("true", wrapper.getInitParameter("targetFilterLifecycle"));
        assertNull(wrapper.getInitParameter("noAuthRedirectPage"));

        Field envMap = EnvProperties.class.getDeclaredField("envMap");
        envMap.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, String> env = (Map<String, String>) envMap.get(null);
        env.put("cas.app.logout", "");
        try {
            assertEquals("/bye", wrapper.getInitParameter("logOutPage"));
        } finally {
            env.put("cas.app.logout", "http://localhost:8080/ac/logout.do");
        }
    }
}
