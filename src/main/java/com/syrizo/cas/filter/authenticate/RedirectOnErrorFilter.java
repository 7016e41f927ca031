/*
 * Servlet filter that wraps the rest of the chain, clears AccessControlContext before and after
 * it, and turns exceptions into JSON error replies for Ajax requests. Authentication failures
 * become TOKEN_ERROR with the exception message, while any other exception is logged and becomes
 * SYSTEM_ERROR. Non-Ajax requests get the exception rethrown unchanged.
 */
package com.syrizo.cas.filter.authenticate;

import com.syrizo.cas.context.AccessControlContext;
import com.syrizo.cas.exception.AuthenticationFailedException;
import com.syrizo.cas.util.JsonUtil;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.utils.ApiResultUtils;
import com.syrizo.common.utils.WebCommonUtil;
import com.syrizo.common.utils.WebCommonsUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 在鉴权过程中再发生异常时进行统一处理
 */
@Component
public class RedirectOnErrorFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(RedirectOnErrorFilter.class);

    @Override
    public void init(FilterConfig filterConfig) { /* Do nothing */}

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        try {
            // Clearing before the chain means the filters after this one start from an empty
            // context.
            AccessControlContext.clearAll();
            chain.doFilter(request, response);
        } catch (AuthenticationFailedException e) {
            if (WebCommonsUtils.isAjaxRequest(httpServletRequest)) {
                WebCommonUtil.returnMessage(httpServletResponse, JsonUtil.toJsonString(ApiResultUtils.error(CommonErrorCode.TOKEN_ERROR, e.getMessage())));
                return;
            } else {
                throw e;
            }
        } catch (Exception ex) {
            log.error("登录或者登录态校验 处理发生错误，当前请求路径：" + httpServletRequest.getRequestURI(), ex);
            if (WebCommonsUtils.isAjaxRequest(httpServletRequest)) {
                WebCommonUtil.returnMessage(httpServletResponse, JsonUtil.toJsonString(ApiResultUtils.error(CommonErrorCode.SYSTEM_ERROR)));
                return;
            }

            // The rethrow compiles because the try block can only throw IOException,
            // ServletException or unchecked exceptions.
            throw ex;
        } finally {
            // finally also runs after the early returns, so the context is emptied on every path
            // out of this filter.
            AccessControlContext.clearAll();
        }
    }

    @Override
    public void destroy() { /* Do nothing */ }
}
