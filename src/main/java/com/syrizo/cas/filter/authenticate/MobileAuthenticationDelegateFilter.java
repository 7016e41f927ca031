/*
 * Servlet filter that requires a token on every request whose path does not fully match the
 * configured ignore regex. It validates the token against the service chosen by tokenType and, on
 * success, records the returned account id and the token in AccessControlContext. The token comes
 * from the token parameter, falling back to the token header. validate dispatches by client type,
 * and validateToken posts the token as JSON and parses the reply. Every failure is thrown as an
 * exception rather than written to the response.
 */
package com.syrizo.cas.filter.authenticate;

import com.syrizo.cas.constants.ClientType;
import com.syrizo.cas.constants.Constants;
import com.syrizo.cas.context.AccessControlContext;
import com.syrizo.cas.exception.AuthenticationFailedException;
import com.syrizo.cas.util.EnvProperties;
import com.syrizo.cas.util.JsonUtil;
import com.syrizo.common.utils.ApiResult;
import com.syrizo.common.utils.HttpClientUtils;

import java.io.IOException;
import java.util.Collections;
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
            // The header is read even when the parameter is present, but the parameter wins. A
            // token missing from both places fails in validate.
            String token = Optional.ofNullable(request.getParameter("token")).orElse(servletRequest.getHeader("token"));
            final String tokenType = request.getParameter("tokenType");
            ApiResult apiResult = validate(token, tokenType);

            // Code 0 means success, and the cast relies on validateToken having already turned
            // data into a Long in that case. Any other code becomes an
            // AuthenticationFailedException carrying the service's message.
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
        // The path the container maps (decoded, without path parameters), not the raw URI
        final String requestUri = request.getContextPath() + request.getServletPath() + StringUtils.defaultString(request.getPathInfo());
        // String.matches needs the whole path to match: the pattern /app/open/.* accepts
        // /app/open/info but not /x/app/open/info.
        final boolean isUrlExcluded = StringUtils.isNotBlank(ignoredUrl) && requestUri.matches(ignoredUrl);

        if (isUrlExcluded) {
            AccessControlContext.markUrlFreeOfAuthentication();
            log.info("请求为登录白名单，放行：{}", requestUri);
        }

        return isUrlExcluded;
    }


    private ApiResult validate(String token, String tokenType) throws IOException {
        // Blank tokens are rejected before any network call. After that, spaces are turned back
        // into plus signs, so ab cd becomes ab+cd.
        if (StringUtils.isBlank(token)) {
            throw new AuthenticationFailedException("token为空");
        }

        // 防止token中的+号被转义成空格
        token = token.replaceAll(" ", "+");

        // Only MOB_OA and PC_IM have a validation endpoint. Any other client type leaves apiResult
        // null and ends in the RuntimeException below.
        ClientType clientType = ClientType.get(tokenType);
        ApiResult apiResult = null;
        switch (clientType) {
            case MOB_OA:
                apiResult = validateToken(EnvProperties.get("cas.service.mobOa.validateToken"), token);
                break;
            case PC_IM:
                apiResult = validateToken(EnvProperties.get("cas.service.pcIm.validateToken"), token);
                break;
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

    /**
     * 到客户端对应的OA服务校验token，返回 {code, msg, data: 账号id}
     */
    private ApiResult validateToken(String url, String token) throws IOException {
        // A blank reply body is returned as null, which validate reports as an empty server
        // response.
        String response = HttpClientUtils.doJsonPost(url, Collections.singletonMap("token", token), Constants.SYSTEM_ENCODING);
        if (StringUtils.isBlank(response)) {
            return null;
        }
        ApiResult apiResult = JsonUtil.fromJson(response, ApiResult.class);
        // data is converted only on success, through its string form, so a JSON number such as
        // 12345 becomes the Long 12345 whatever numeric type the parser produced.
        if (0L == apiResult.getCode()) {
            apiResult.setData(Long.valueOf(String.valueOf(apiResult.getData())));
        }
        return apiResult;
    }
}
