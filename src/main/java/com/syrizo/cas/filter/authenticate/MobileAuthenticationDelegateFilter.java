package com.syrizo.cas.filter.authenticate;

import com.syrizo.cas.constants.ClientType;
import com.syrizo.cas.context.AccessControlContext;
import com.syrizo.cas.exception.AuthenticationFailedException;
import com.syrizo.cas.util.EnvProperties;
import com.syrizo.common.utils.ApiResult;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * CAS移动端代理身份校验
 * <p>
 * TODO: 客户端身份识别
 */
@Component
public class MobileAuthenticationDelegateFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(MobileAuthenticationDelegateFilter.class);

    /** 无需登录的URL */
    private volatile String ignoredUrl = "";

    @Override
    public void init(FilterConfig filterConfig) {
        ignoredUrl = EnvProperties.get("cas.app.ignoredUrlsRegexPattern");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        final HttpServletRequest servletRequest = (HttpServletRequest) request;

        if (!isRequestUrlExcluded(servletRequest)) {
            String token = Optional.ofNullable(request.getParameter("token")).orElse(servletRequest.getHeader("token"));
            final String tokenType = request.getParameter("tokenType");
            ApiResult apiResult = validate(token, tokenType);

            if (0L == apiResult.getCode()) {
                Long accountId = (Long) apiResult.getData();
                AccessControlContext.setLoginAccountId(accountId);
                AccessControlContext.setSessionCookie(token);
            } else {
                throw new AuthenticationFailedException(apiResult.getMsg());
            }
        }

        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
        // Do nothing
    }

    /**
     * 只排除无需登录url列表
     */
    private boolean isRequestUrlExcluded(HttpServletRequest request) {
        final String requestUri = request.getRequestURI();
        final boolean isUrlExcluded = StringUtils.isNotBlank(ignoredUrl) && requestUri.matches(ignoredUrl);

        if (isUrlExcluded) {
            AccessControlContext.markUrlFreeOfAuthentication();
            log.info("请求为登录白名单，放行：{}", requestUri);
        }

        return isUrlExcluded;
    }


    private ApiResult validate(String token, String tokenType) {
        if (StringUtils.isBlank(token)) {
            throw new AuthenticationFailedException("token为空");
        }

        // 防止token中的+号被转义成空格
        token = token.replaceAll(" ", "+");

        ClientType clientType = ClientType.get(tokenType);
        ApiResult apiResult = null;
        switch (clientType) {
            default:
                break;
        }

        if (apiResult == null) {
            throw new RuntimeException("身份认证服务器返回信息为空");
        }

        if (log.isDebugEnabled()) {
            log.debug("OA返回信息为：{}", apiResult);
        }

        return apiResult;
    }
}
