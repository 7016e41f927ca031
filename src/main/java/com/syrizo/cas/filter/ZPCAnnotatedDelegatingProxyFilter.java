package com.syrizo.cas.filter;

import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebInitParam;

import org.springframework.web.filter.DelegatingFilterProxy;

/**
 * 将所有请求委托给名为 pcCasChainFilter 的 Spring bean, 并由其管理 filter 生命周期.
 */
@WebFilter(filterName = "pcCasChainFilter",
    urlPatterns = "/*",
    initParams = {@WebInitParam(value = "true", name = "targetFilterLifecycle")})
public class ZPCAnnotatedDelegatingProxyFilter extends DelegatingFilterProxy {
}
