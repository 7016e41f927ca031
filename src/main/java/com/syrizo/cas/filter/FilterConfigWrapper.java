/*
 * Decorates a servlet FilterConfig so that selected init parameters come from EnvProperties before
 * the wrapped config. Each getInitParameter call maps the requested name through a fixed table to
 * a property key; a non-blank property value wins, otherwise the wrapped config answers under the
 * original name. Every other method passes straight through. The composite filters in this package
 * load EnvProperties before they create the wrapper.
 */
package com.syrizo.cas.filter;

import com.syrizo.cas.util.EnvProperties;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterConfigWrapper implements FilterConfig {

    private static final Logger log = LoggerFactory.getLogger(FilterConfigWrapper.class);
    /**
     * Names absent from this table get a null key from HashMap.get, fail isNotBlank, and go
     * straight to the wrapped config.
     */
    private static final Map<String, String> PROPERTIES_NAME_MAPPING = new HashMap<String, String>(){
        private static final long serialVersionUID = -359793774138124263L;

        {
            put("serverName", "cas.app");
            put("casServerLoginUrl", "cas.server.login");
            put("casServerUrlPrefix", "cas.server.urlPrefix");
            put("logOutPage", "cas.app.logout");
            put("ajaxRequestUnReDirect", "cas.app.ajaxRequestUnReDirect");
            put("ignorePattern", "cas.app.ignoredUrlsRegexPattern");
        }
    };

    private FilterConfig filterConfig;

    /**
     * Package-private, so only code in this package can build the wrapper; it holds a reference to
     * the given config.
     */
    FilterConfigWrapper(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }

    @Override
    public String getFilterName() {
        return filterConfig.getFilterName();
    }

    @Override
    public ServletContext getServletContext() {
        return filterConfig.getServletContext();
    }

    @Override
    public String getInitParameter(String name) {
        String propertyName = PROPERTIES_NAME_MAPPING.get(name);

        // A non-blank EnvProperties value takes precedence. Otherwise a mapped name falls back to
        // the filter's own init parameter of that name.
        if (StringUtils.isNotBlank(propertyName)) {
            // For example, a request for serverName reads key cas.app; a blank or absent value
            // only logs a warning and falls through.
            String value = EnvProperties.get(propertyName);
            if (StringUtils.isNotBlank(value)) {
                log.info("从EnvProperties加载字段成功：key:[{}],value:[{}]", propertyName, value);
                return value;
            } else {
                log.warn("从EnvProperties加载字段:{} 失败, 使用FilterConfig 初始参数来加载", propertyName);
            }
        }
        // 参数名按原名从 FilterConfig 读取
        return filterConfig.getInitParameter(name);
    }

    @Override
    public Enumeration<String> getInitParameterNames() {
        // Names come only from the wrapped config, so EnvProperties never adds a parameter name to
        // this list.
        return filterConfig.getInitParameterNames();
    }

}
