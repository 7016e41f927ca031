/*
 * Serves the logged-in account under /ac: logout, a lookup of the current account, and a complex
 * account query passed to AccountService. Logout first tears down the local session, destroying it
 * by its cookie and then deleting the cookie. It then redirects the browser to the CAS logout URL,
 * which carries this app's index page as the service to return to. The current account is read
 * from AccessControlContext, so these handlers rely on it being set for the request.
 */
package com.syrizo.cas.controller;

import com.syrizo.cas.context.AccessControlContext;
import com.syrizo.cas.dto.QueryAccountReqDto;
import com.syrizo.cas.service.AccountService;
import com.syrizo.cas.session.AuthSessionManager;
import com.syrizo.cas.session.SessionCookieManager;
import com.syrizo.cas.util.EnvProperties;
import com.syrizo.common.utils.ApiResult;
import com.syrizo.common.utils.ApiResultUtils;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Account Controller
 *
 */
@Controller
@RequestMapping("/ac")
public class AccountController {

    private final static Logger log = LoggerFactory.getLogger(AccountController.class);

    @Autowired
    private AuthSessionManager authSessionManager;

    @Autowired
    private SessionCookieManager sessionCookieManager;

    @Autowired
    private AccountService accountService;

    /**
     * 用户登出
     * @param request 请求对象
     * @param response 响应对象
     */
    @RequestMapping("logout.do")
    public void logout(HttpServletRequest request, HttpServletResponse response) {
        // Local teardown runs before the redirect, so the server-side session is already gone even
        // if the redirect fails.
        logoutLocal(request, response);
        logoutCas(response);
        log.info("用户[{}]成功登出系统", AccessControlContext.getLoginAccount().getName());
    }


    /**
     * 获取当前用户信息
     * @return 返回当前用户信息
     */
    @RequestMapping(value = {"currentAccount.json", "currentAccount.m"})
    @ResponseBody
    public ApiResult accountDto() {
        return ApiResultUtils.buildApiResult(AccessControlContext.getLoginAccount());
    }


    /**
     * 账户复杂查询
     * @param reqDto 请求参数
     * @return 返回处理结果
     */
    @RequestMapping(value = "query.json")
    @ResponseBody
    public ApiResult query(@RequestBody QueryAccountReqDto reqDto) throws Exception {
        return ApiResultUtils.buildApiResult(accountService.getByComplexQuery(reqDto));
    }

    /**
     * 本地登出
     * @param request 请求对象
     * @param response 响应对象
     */
    private void logoutLocal(HttpServletRequest request, HttpServletResponse response) {
        // The cookie value is read before the cookie is deleted, because it is the key used to
        // destroy the server-side session.
        String sessionCookie = sessionCookieManager.get(request);
        authSessionManager.destroySessionBySessionCookie(sessionCookie);
        sessionCookieManager.delete(request, response);
        log.info("用户【{}】已从本地登录成功，session信息：{}", AccessControlContext.getLoginAccountName(), sessionCookie);
    }

    /**
     * cas登出
     * @param response 响应对象
     */
    private void logoutCas(HttpServletResponse response) {

        // An IOException from the redirect is only logged; by then the local logout has already
        // happened.
        try {
            response.sendRedirect(constructCasLogoutUrl());
            log.info("用户【{}】已从cas登录成功", AccessControlContext.getLoginAccountName());
        } catch (IOException e) {
            log.error("从cas登陆失败，用户：" + AccessControlContext.getLoginAccountName(), e);
        }

    }

    private String constructCasLogoutUrl() {
        String casServerlogout = EnvProperties.get("cas.server.logout");
        String casAppIndex = EnvProperties.get("cas.app.index");
        // When cas.app.index is blank, the bare logout URL is returned with no service parameter.
        if (StringUtils.isNotBlank(casAppIndex)) {
            if (casAppIndex.contains("?")) {
                // A v parameter holding the current millis makes each return URL unique; "&" is
                // used if the index already has a query string, otherwise "?".
                casAppIndex += "&v=" + System.currentTimeMillis();
            } else {
                casAppIndex += "?v=" + System.currentTimeMillis();
            }
            if (casServerlogout.contains("?")) {
                // The return URL is URL-encoded so that its own ? and & stay inside the service
                // value instead of splitting the logout query.
                casServerlogout += "&service=" + URLEncoder.encode(casAppIndex);
            } else {
                casServerlogout += "?service=" + URLEncoder.encode(casAppIndex);
            }
        }
        return casServerlogout;
    }

}
