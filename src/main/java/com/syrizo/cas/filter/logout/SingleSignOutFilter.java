package com.syrizo.cas.filter.logout;

import java.io.IOException;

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
        String casServerUrlPrefix = filterConfig.getInitParameter("casServerUrlPrefix");
        if (StringUtils.isNotBlank(casServerUrlPrefix)) {
            handler.setCasServerUrlPrefix(casServerUrlPrefix);
        }
        String artifactParameterName = filterConfig.getInitParameter("artifactParameterName");
        if (StringUtils.isNotBlank(artifactParameterName)) {
            handler.setArtifactParameterName(artifactParameterName);
        }
        String logoutParameterName = filterConfig.getInitParameter("logoutParameterName");
        if (StringUtils.isNotBlank(logoutParameterName)) {
            handler.setLogoutParameterName(logoutParameterName);
        }
        String relayStateParameterName = filterConfig.getInitParameter("relayStateParameterName");
        if (StringUtils.isNotBlank(relayStateParameterName)) {
            handler.setRelayStateParameterName(relayStateParameterName);
        }
        String artifactParameterOverPost = filterConfig.getInitParameter("artifactParameterOverPost");
        if (StringUtils.isNotBlank(artifactParameterOverPost)) {
            handler.setArtifactParameterOverPost(Boolean.parseBoolean(artifactParameterOverPost));
        }
        String eagerlyCreateSessions = filterConfig.getInitParameter("eagerlyCreateSessions");
        if (StringUtils.isNotBlank(eagerlyCreateSessions)) {
            handler.setEagerlyCreateSessions(Boolean.parseBoolean(eagerlyCreateSessions));
        }
        handler.init();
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
