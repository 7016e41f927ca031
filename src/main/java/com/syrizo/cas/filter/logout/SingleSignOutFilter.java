/*
 * Servlet filter that passes each request to SingleSignOutHandler and continues the chain only
 * when the handler's process call returns true, so a request the handler consumes goes no further.
 * At init it copies every non-blank filter init parameter onto the handler through a setter. It
 * then calls handler.init, so those values are in place before the handler initializes.
 */
package com.syrizo.cas.filter.logout;

import java.io.IOException;
import java.util.function.Consumer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 接收cas服务器推送的登出请求，交给 SingleSignOutHandler 处理
 */
@Component
public class SingleSignOutFilter implements Filter {

    @Autowired
    private SingleSignOutHandler handler;

    @Override
    public void init(FilterConfig filterConfig) {
        setIfPresent(filterConfig, "casServerUrlPrefix", handler::setCasServerUrlPrefix);
        setIfPresent(filterConfig, "artifactParameterName", handler::setArtifactParameterName);
        setIfPresent(filterConfig, "logoutParameterName", handler::setLogoutParameterName);
        setIfPresent(filterConfig, "relayStateParameterName", handler::setRelayStateParameterName);
        // Boolean.parseBoolean turns any non-blank value other than "true", in any letter case,
        // into false.
        setIfPresent(filterConfig, "artifactParameterOverPost", v -> handler.setArtifactParameterOverPost(Boolean.parseBoolean(v)));
        setIfPresent(filterConfig, "eagerlyCreateSessions", v -> handler.setEagerlyCreateSessions(Boolean.parseBoolean(v)));
        // Runs even when no parameter was given, after all the setters, so any init parameter
        // supplied is already on the handler.
        handler.init();
    }

    private static void setIfPresent(FilterConfig filterConfig, String name, Consumer<String> setter) {
        String value = filterConfig.getInitParameter(name);
        // A blank or absent parameter is skipped, and the handler keeps whatever value it already
        // holds.
        if (StringUtils.isNotBlank(value)) {
            setter.accept(value);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (handler.process((HttpServletRequest) request, (HttpServletResponse) response)) {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
    }
}
