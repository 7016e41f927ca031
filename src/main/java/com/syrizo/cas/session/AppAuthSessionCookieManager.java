/*
 * Creates, reads and deletes the per-app session cookie. create builds the value from a generated
 * session id plus a suffix derived from the cas.app.index property, then writes it with the path,
 * lifetime and flags from DefaultAuthCookieStrategy. get returns the value of the first cookie
 * with the fixed name. delete sends an empty cookie that expires at once and invalidates the
 * current HTTP session if there is one.
 */
package com.syrizo.cas.session;

import com.syrizo.cas.util.EnvProperties;

import java.util.Arrays;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 使用该组件来创建&删除Cookie
 */
@Component
public class AppAuthSessionCookieManager implements SessionCookieManager {

    private static final Logger log = LoggerFactory.getLogger(AppAuthSessionCookieManager.class);

    private static final String SESSION_COOKIE_NAME = "_const_syrizo_jsession_id_";

    private final SessionIdGenerator sessionIdGenerator = new TimedUUIDSessionIdGenerator();

    private final CookieStrategy cookieStrategy = new DefaultAuthCookieStrategy();

    private static String getSessionCookieSuffix() {
        String serverName = EnvProperties.get("cas.app.index");
        return "." + serverName.replaceAll("https?://", "");
    }

    private static String getSessionCookieName() {
        return SESSION_COOKIE_NAME;
    }

    /*
     *为每个app生成独立的session,并记录在cookie中.
     */
    @Override
    public String create(HttpServletRequest request, HttpServletResponse response) {
        // The stored and returned value is the full string, the generated id followed by the
        // suffix, and the property is read again on every create.
        String cookieValue = sessionIdGenerator.generate() + getSessionCookieSuffix();
        Cookie cookie = new Cookie(getSessionCookieName(), cookieValue);
        cookie.setPath(cookieStrategy.getPath());
        // Path, max age, HttpOnly and Secure all come from the strategy. With the default strategy
        // they are /, -1, true and true.
        cookie.setMaxAge(cookieStrategy.getExpirationTime());
        cookie.setHttpOnly(cookieStrategy.isHttpOnly());
        cookie.setSecure(cookieStrategy.isSecure());
        response.addCookie(cookie);
        log.info("为请求添加sessionCookie：{}", cookie);
        return cookieValue;
    }

    /*
     * cookie value is session id.
     * find the cookie that belong to this app.
     */
    @Override
    public String get(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        // getCookies returns null when the request carries no cookies, and both null and an empty
        // array mean there is no session.
        if (ArrayUtils.isEmpty(cookies)) {
            return null;
        }
        // If several cookies share the name, the first one in request order wins.
        return Arrays.stream(cookies)
            .filter(c -> getSessionCookieName().equals(c.getName()))
            .map(Cookie::getValue)
            .findFirst()
            .orElse(null);
    }

    @Override
    public void delete(HttpServletRequest request,HttpServletResponse response) {
        // The deletion cookie uses the same name and path as the created one so the browser
        // matches it. A max age of 0 tells the browser to drop it.
        Cookie cookie = new Cookie(getSessionCookieName(), "");
        cookie.setPath(cookieStrategy.getPath());
        cookie.setMaxAge(0);
        cookie.setSecure(true);
        try {
            HttpSession session = request.getSession(false);
            if(session != null){
                // Invalidating the session notifies the registered session listeners. A session
                // that is already invalid makes invalidate throw IllegalStateException, which the
                // catch below absorbs.
                session.invalidate();
                session.setMaxInactiveInterval(1);
            }
        } catch (IllegalStateException e) {
            log.info("session已被销毁：{}", cookie.getValue());
        }
        // The expiring cookie is added even when the session step hit the catch.
        response.addCookie(cookie);
    }
}
