/*
 * Prepares the per-request AccessControlContext and passes the request on. It resets the context
 * first. If the context reports that the request must be authenticated, it looks up the account
 * stored under the context's session cookie and sets it as the login account. Requests that need
 * no authentication reach the chain with no account set.
 */
package com.syrizo.cas.filter.authenticate;

import com.syrizo.cas.context.AccessControlContext;
import com.syrizo.cas.dto.AccountDto;
import com.syrizo.cas.session.SessionAttributeHolder;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * <pre>
 *
 * 初始化 AccessControlContext, 对需要登录的请求通过 session cookie 检索登陆账号并放入上下文
 *
 * 在需要的地方通过{@link AccessControlContext#getLoginAccount()}获取登陆账号信息
 * </pre>
 */
@Component
public class AccountContextInitFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(AccountContextInitFilter.class);

    /**
     * Injected by bean name, so only the bean named sessionAccountAttributeHolder is used, even if
     * other beans of this type exist.
     */
    @Autowired
    @Qualifier("sessionAccountAttributeHolder")
    private SessionAttributeHolder<AccountDto> sessionAttributeHolder;

    /**
     * Nothing to set up or release; the only state is the injected holder.
     */
    @Override
    public void init(FilterConfig filterConfig) {}

    @Override
    public void destroy() {}

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        // Runs on every request, after the authentication filters and before the rest of the chain.
        AccessControlContext.init();

        // 将登陆用户信息放入上下文， 方便权限判断和业务代码中获取登陆用户
        if (AccessControlContext.mustRequestBeAuthenticated()) {
            // Whatever the holder returns for the cookie, null included, is stored unchanged; no
            // check is made here.
            AccountDto loginAccount = sessionAttributeHolder.get(AccessControlContext.getSessionCookie());
            AccessControlContext.setLoginAccount(loginAccount);
            log.debug("成功将账号信息放入上下文：{}", loginAccount);
        }

        // Reached on every path, so this filter itself never blocks a request.
        chain.doFilter(request, response);
    }

}
