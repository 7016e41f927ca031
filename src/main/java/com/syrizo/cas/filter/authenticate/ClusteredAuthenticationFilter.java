/*
 * Servlet filter that lets a request continue only when its path is on the ignore list, when a CAS
 * assertion is found for the caller's session cookie, or when a CAS ticket or gateway return is in
 * progress; otherwise it answers with a login redirect or a JSON login prompt. initInternal reads
 * the login URL, renew, gateway, ignore pattern and pluggable strategies from the filter
 * configuration, and init then requires the login URL. Each doFilter clears the
 * AccessControlContext login fields and tries the three checks in order, stopping at the first
 * that passes. Login state comes from the HTTP session first and from AuthSessionManager second,
 * keyed by the cookie value that SessionCookieManager reads.
 */
package com.syrizo.cas.filter.authenticate;

import com.syrizo.cas.context.AccessControlContext;
import com.syrizo.cas.session.AuthSessionManager;
import com.syrizo.cas.session.SessionCookieManager;
import com.syrizo.cas.util.JsonUtil;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.utils.ApiResultUtils;
import com.syrizo.common.utils.WebCommonUtil;
import com.syrizo.common.utils.WebCommonsUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.jasig.cas.client.Protocol;
import org.jasig.cas.client.authentication.AuthenticationRedirectStrategy;
import org.jasig.cas.client.authentication.ContainsPatternUrlPatternMatcherStrategy;
import org.jasig.cas.client.authentication.DefaultAuthenticationRedirectStrategy;
import org.jasig.cas.client.authentication.DefaultGatewayResolverImpl;
import org.jasig.cas.client.authentication.ExactUrlPatternMatcherStrategy;
import org.jasig.cas.client.authentication.GatewayResolver;
import org.jasig.cas.client.authentication.RegexUrlPatternMatcherStrategy;
import org.jasig.cas.client.authentication.UrlPatternMatcherStrategy;
import org.jasig.cas.client.configuration.ConfigurationKeys;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.util.ReflectUtils;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 登录校验逻辑
 * 1. 在cas系统配置白名单
 * 2. 通过cas预制中间件, 获取登录后的Assertion信息, 获取到即已登录
 * 3. 以上两步骤失败, 则重定向至登录页
 * 4. cas登录页与子系统约定回传ticket类型
 *
 * 此拦截器可独立作为跳转拦截器使用, 基于AjaxRequest类型请求的拦截, 有独立判断拦截逻辑
 */
@Component
public class ClusteredAuthenticationFilter extends AbstractCasFilter {
    private static final Logger log = LoggerFactory.getLogger(ClusteredAuthenticationFilter.class);

    /**
     * Maps the ignoreUrlPatternType setting to cas-client matcher classes. The lookup is
     * case-sensitive, so a value such as "regex" misses the map and initInternal then tries it as
     * a fully qualified class name.
     */
    private static final Map<String, Class<? extends UrlPatternMatcherStrategy>> PATTERN_MATCHER_TYPES = new HashMap<>();
    static {
        PATTERN_MATCHER_TYPES.put("CONTAINS", ContainsPatternUrlPatternMatcherStrategy.class);
        PATTERN_MATCHER_TYPES.put("REGEX", RegexUrlPatternMatcherStrategy.class);
        PATTERN_MATCHER_TYPES.put("EXACT", ExactUrlPatternMatcherStrategy.class);
    }

    /**
     * Looked up by session cookie in isLogined, for the assertion when the HTTP session has none
     * and for the ST once a caller counts as logged in.
     */
    @Autowired
    private AuthSessionManager authSessionManager;

    /**
     * Supplies the cookie value that keys both lookups; a blank value makes isLogined return
     * false.
     */
    @Autowired
    private SessionCookieManager sessionCookieManager;

    /**
     * Written only by initInternal through the private setters. renew and gateway go into every
     * login URL that redirectToLogin builds, and gateway also turns on gateway tracking.
     */
    private String casServerLoginUrl;
    private boolean renew = false;
    private boolean gateway = false;

    /**
     * Defaults used when the configuration names no other class; initInternal may replace both by
     * reflection.
     */
    private GatewayResolver gatewayStorage = new DefaultGatewayResolverImpl();
    private AuthenticationRedirectStrategy authenticationRedirectStrategy = new DefaultAuthenticationRedirectStrategy();

    /** 无需拦截的URL匹配规则 */
    private UrlPatternMatcherStrategy ignoreUrlPatternMatcherStrategyClass = null;

    /**
     * Uses the CAS 2 protocol, which fixes the names of the service and ticket parameters used by
     * constructServiceUrl, retrieveTicketFromRequest and the login URL.
     */
    public ClusteredAuthenticationFilter() {
        this(Protocol.CAS2);
    }

    private ClusteredAuthenticationFilter(Protocol protocol) {
        super(protocol);
    }

    @Override
    protected void initInternal(final FilterConfig filterConfig) throws ServletException {
        // When the ignore-init flag is set none of this runs, so casServerLoginUrl stays null and
        // the assertion in init rejects it.
        if (!isIgnoreInitConfiguration()) {
            super.initInternal(filterConfig);
            setCasServerLoginUrl(getString(ConfigurationKeys.CAS_SERVER_LOGIN_URL));
            setRenew(getBoolean(ConfigurationKeys.RENEW));
            setGateway(getBoolean(ConfigurationKeys.GATEWAY));

            final String ignorePattern = getString(ConfigurationKeys.IGNORE_PATTERN);
            final String ignoreUrlPatternType = getString(ConfigurationKeys.IGNORE_URL_PATTERN_TYPE);

            // With no ignore pattern no matcher is created, and isRequestUrlExcluded then returns
            // false for every path, including those ending in .m.
            if (ignorePattern != null) {
                Class<? extends UrlPatternMatcherStrategy> ignoreUrlMatcherClass = PATTERN_MATCHER_TYPES.get(ignoreUrlPatternType);

                if (ignoreUrlMatcherClass != null) {
                    ignoreUrlPatternMatcherStrategyClass = ReflectUtils.newInstance(ignoreUrlMatcherClass.getName());
                } else {
                    // An unknown type is tried as a class name; if that fails the error is only
                    // logged and the filter starts without an ignore matcher.
                    try {
                        log.trace("Assuming {} is a qualified class name...", ignoreUrlPatternType);
                        ignoreUrlPatternMatcherStrategyClass = ReflectUtils.newInstance(ignoreUrlPatternType);
                    } catch (IllegalArgumentException e) {
                        log.error("Could not instantiate class [{}]", ignoreUrlPatternType, e);
                    }
                }

                // The pattern is set after construction because the strategies are built through
                // their no-argument constructors.
                if (ignoreUrlPatternMatcherStrategyClass != null) {
                    ignoreUrlPatternMatcherStrategyClass.setPattern(ignorePattern);
                }
            }

            // getClass returns null when the key is not configured, which keeps the default
            // resolver.
            final Class<? extends GatewayResolver> gatewayStorageClass = getClass(ConfigurationKeys.GATEWAY_STORAGE_CLASS);
            if (gatewayStorageClass != null) {
                setGatewayStorage(ReflectUtils.newInstance(gatewayStorageClass));
            }

            final Class<? extends AuthenticationRedirectStrategy> authenticationRedirectStrategyClass = getClass(
                    ConfigurationKeys.AUTHENTICATION_REDIRECT_STRATEGY_CLASS);

            if (authenticationRedirectStrategyClass != null) {
                this.authenticationRedirectStrategy = ReflectUtils.newInstance(authenticationRedirectStrategyClass);
            }
        }
    }

    @Override
    public void init() {
        super.init();

        // Failing here stops the filter at startup rather than letting it build redirects to a
        // null login URL.
        CommonUtils.assertNotNull(this.casServerLoginUrl, "casServerLoginUrl cannot be null.");
    }

    @Override
    public final void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain)
            throws IOException, ServletException {

        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;

        /*
         * 清理上下文参数
         * @see RedirectOnErrorFilter
         */
        AccessControlContext.clearSessionCookie();
        AccessControlContext.clearUrlFreeOfAuthentication();
        AccessControlContext.clearLoginAccountName();
        AccessControlContext.clearST();

        // Order matters. An excluded path returns before the login lookup, so on whitelisted paths
        // the account name, session cookie and ST are never set, even for a logged-in caller. The
        // ticket check runs only when no assertion was found.
        if (isRequestUrlExcluded(request)
                || isLogined(request)
                || isInTicketValidation(request, response)) {
            //do nothing
        } else {
            // Returning here keeps the rest of the chain from running after the login reply has
            // been written.
            redirectToLogin(request, response);
            return;
        }

        filterChain.doFilter(request, response);
    }

    private boolean isRequestUrlExcluded(HttpServletRequest request) {
        // Without a configured matcher nothing is excluded, and the .m rule below is not reached
        // either.
        if (ignoreUrlPatternMatcherStrategyClass == null) {
            return false;
        }

        // The path the container maps (decoded, without path parameters), not the raw URI
        final String requestUri = request.getContextPath() + request.getServletPath() + StringUtils.defaultString(request.getPathInfo());

        // 移动端请求排除认证
        if (requestUri.endsWith(".m")) {
            // Any path ending in .m, such as /ctx/api/list.m, is marked free of authentication
            // before the configured pattern is tried.
            AccessControlContext.markUrlFreeOfAuthentication();
            log.info("移动端请求绕过: {}", requestUri);
            return true;
        }

        // The chosen strategy decides how the pattern applies: with EXACT the assembled path must
        // equal it, while REGEX and CONTAINS accept a partial match.
        final boolean isUrlExcluded = ignoreUrlPatternMatcherStrategyClass.matches(requestUri);

        if (isUrlExcluded) {
            AccessControlContext.markUrlFreeOfAuthentication();
            log.info("请求为登录白名单：{}", requestUri);
        }

        return isUrlExcluded;
    }

    /**
     * 1. 从request session获取Assertion信息 (比较迅速)
     * 2. 从共享存储获取Assertion信息 (统一登录信息)
     * 3. 若以上2都没有找到可用的Assertion信息, 则为未登录
     */
    private boolean isLogined(final HttpServletRequest request) {
        // getSession(false) avoids creating a session for callers that have none. session may then
        // be null, and only the shared store can supply the assertion.
        final HttpSession session = request.getSession(false);
        final String sessionCookie = sessionCookieManager.get(request);

        // A request without a session cookie never counts as logged in here, even if its HTTP
        // session holds an assertion.
        if (StringUtils.isNotBlank(sessionCookie)) {
            Assertion assertion = (session != null ? (Assertion) session.getAttribute(CONST_CAS_ASSERTION) : null);

            if (assertion != null) {
                log.info("从session获取Assertion成功，sessionCookie为：{}", sessionCookie);
            } else {
                log.info("从session获取Assertion失败，尝试从共享存储获取，sessionCookie为：{}", sessionCookie);
                assertion = authSessionManager.getAssertionBySessionCookie(sessionCookie);
                if (assertion != null) {
                    // The store result is kept as a request attribute, not a session attribute, so
                    // a later request whose session still lacks it repeats the store lookup.
                    request.setAttribute(CONST_CAS_ASSERTION, assertion);
                    log.info("从共享存储获取Assertion成功，sessionCookie为：{}", sessionCookie);
                } else {
                    log.info("从共享存储获取Assertion失败，sessionCookie为：{}", sessionCookie);
                }
            }

            if (assertion != null) {
                AccessControlContext.setLoginAccountName(assertion.getPrincipal().getName());
                AccessControlContext.setSessionCookie(sessionCookie);
                // The ST comes from a second store lookup by the same cookie; its value does not
                // change the true result.
                AccessControlContext.setST(authSessionManager.getTicketBySessionCookie(sessionCookie));
                return true;
            }
        }

        return false;
    }

    private boolean isInTicketValidation(HttpServletRequest request, HttpServletResponse response) {
        // retrieveTicketFromRequest reads the CAS 2 ticket parameter. Any non-blank value lets the
        // request pass, because this filter does not validate the ticket itself.
        final String ticket = retrieveTicketFromRequest(request);
        final String serviceUrl = constructServiceUrl(request, response);
        // Gateway history is consulted only when gateway mode is on; with it off, only the ticket
        // decides.
        final boolean wasGatewayed = this.gateway && this.gatewayStorage.hasGatewayedAlready(request, serviceUrl);
        return CommonUtils.isNotBlank(ticket) || wasGatewayed;
    }

    private void redirectToLogin(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final String serviceUrl = constructServiceUrl(request, response);
        log.debug("请求中并没发现Assertion和ticket");

        // 将登录原地址, 通过session回传给登陆完成后的跳转逻辑
        final String modifiedServiceUrl;

        // With gateway on, the resolver records the attempt and returns the service URL to use;
        // without it, the URL is used as built.
        if (this.gateway) {
            log.debug("setting gateway attribute in session");
            modifiedServiceUrl = gatewayStorage.storeGatewayInformation(request, serviceUrl);
        } else {
            modifiedServiceUrl = serviceUrl;
        }

        log.debug("开始拼接cas登录跳转地址: {}", modifiedServiceUrl);

        // Ajax callers get a JSON NO_LOGIN result instead of a redirect. Its redirectUrl is built
        // with an empty service value, so it does not carry the request URL computed above.
        if (WebCommonsUtils.isAjaxRequest(request)) {
            final String urlToRedirectTo = CommonUtils.constructRedirectUrl(this.casServerLoginUrl, getProtocol().getServiceParameterName(),
                    "", this.renew, this.gateway);

            WebCommonUtil.returnMessage(response,
                    JsonUtil.toJsonString(ApiResultUtils.buildApiResult(CommonErrorCode.NO_LOGIN, "用户未登录",
                            Collections.singletonMap("redirectUrl", urlToRedirectTo))));
        } else {
            // Browser requests are sent to the login URL with the service parameter set to the
            // possibly gateway-adjusted request URL, plus renew and gateway parameters when those
            // are enabled.
            final String urlToRedirectTo = CommonUtils.constructRedirectUrl(this.casServerLoginUrl, getProtocol().getServiceParameterName(),
                    modifiedServiceUrl, this.renew, this.gateway);

            log.debug("开始跳转至cas登录地址 \"{}\"", urlToRedirectTo);

            this.authenticationRedirectStrategy.redirect(request, response, urlToRedirectTo);
        }
    }

    /**
     * These setters are private and called only from initInternal.
     */
    private void setRenew(final boolean renew) {
        this.renew = renew;
    }

    private void setGateway(final boolean gateway) {
        this.gateway = gateway;
    }

    private void setCasServerLoginUrl(final String casServerLoginUrl) {
        this.casServerLoginUrl = casServerLoginUrl;
    }

    private void setGatewayStorage(final GatewayResolver gatewayStorage) {
        this.gatewayStorage = gatewayStorage;
    }
}
