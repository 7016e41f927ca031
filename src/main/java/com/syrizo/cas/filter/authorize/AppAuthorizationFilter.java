/*
 * Blocks requests from logged-in accounts that may not use this application. AccessControlContext
 * decides whether the request needs authentication, and AppAccessAuthorizationManager decides
 * whether the account may use this app. Denied POST requests get a bare 403 while
 * ajaxRequestUnReDirect is true. Other denied requests are redirected to the no-auth page.
 * Requests for the no-auth and logout pages always pass, and init parameters can override the two
 * paths and the flag.
 */
package com.syrizo.cas.filter.authorize;

import com.syrizo.cas.ac.AppAccessAuthorizationManager;
import com.syrizo.cas.context.AccessControlContext;
import com.syrizo.cas.dto.AccountDto;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppAuthorizationFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(AppAuthorizationFilter.class);

    private static final String DEFAULT_NO_AUTH = "/noAuth";

    private static final String DEFAULT_LOGOUT = "/logout";

    @Autowired
    private AppAccessAuthorizationManager appAccessAuthorizationManager;

    /**
     * Written once in init and read on every request; the same string is matched against URIs and
     * used as the redirect target.
     */
    private volatile String noAuthRedirectPage = DEFAULT_NO_AUTH;

    private volatile String logOutPage = DEFAULT_LOGOUT;

    /**
     * True by default, so denied POSTs receive a status instead of a redirect.
     */
    private volatile boolean ajaxRequestUnReDirect = true;

    @Override
    public void init(FilterConfig filterConfig) {
        String noAuthRedirectPageValue = filterConfig.getInitParameter("noAuthRedirectPage");
        if (StringUtils.isNotBlank(noAuthRedirectPageValue)) {
            noAuthRedirectPage = noAuthRedirectPageValue;
        }

        String logOutPageValue = filterConfig.getInitParameter("logOutPage");
        if (StringUtils.isNotBlank(logOutPageValue)) {
            logOutPage = logOutPageValue;
        }

        String ajaxRequestUnReDirectValue = filterConfig.getInitParameter("ajaxRequestUnReDirect");
        if (StringUtils.isNotBlank(ajaxRequestUnReDirectValue)) {
            // parseBoolean is true only for "true" in any case, so any other non-blank value such
            // as "yes" turns the flag off.
            ajaxRequestUnReDirect = Boolean.parseBoolean(ajaxRequestUnReDirectValue);
        }

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // Letting the no-auth page through stops the redirect target from being denied itself,
        // which would redirect it again.
        if (AccessControlContext.mustRequestBeAuthenticated() && !canVisitThisApp()
                && !isNoAuthPage(httpRequest) && !isLogoutPage(httpRequest)) {
            //若请求需要认证,且没有权限访问当前子系统
            AccountDto accountDto = AccessControlContext.getLoginAccount();
            log.info("用户[{}]没有权限访问本系统", accountDto.getName());
            // The method name is compared case-sensitively, so only an exact "POST" takes the 403
            // branch.
            if (httpRequest.getMethod().equals("POST") && ajaxRequestUnReDirect) {
                writeAjaxResponse(httpResponse);
            } else {
                redirectOnNoAuth(httpResponse);
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    private boolean isLogoutPage(HttpServletRequest httpRequest) {
        // Tests whether the configured path ends with the request URI. A configured "/app/logout"
        // therefore matches the URI "/logout", and "/logout" matches only "/logout".
        return logOutPage.endsWith(httpRequest.getRequestURI());
    }

    private boolean canVisitThisApp() {
        return appAccessAuthorizationManager.canVisitThisApp();
    }

    private boolean isNoAuthPage(HttpServletRequest httpRequest) {
        return noAuthRedirectPage.endsWith(httpRequest.getRequestURI());
    }

    @Override
    public void destroy() {

    }


    private void redirectOnNoAuth(HttpServletResponse httpResponse) throws IOException {
        httpResponse.sendRedirect(noAuthRedirectPage);
    }

    private void writeAjaxResponse(HttpServletResponse httpResponse) {
        // Only the status is set: no body is written and the chain is not continued.
        httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
    }

}
