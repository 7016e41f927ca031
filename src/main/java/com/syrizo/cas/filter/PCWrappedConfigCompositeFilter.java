/*
 * Initialises Spring's CompositeFilter through a FilterConfigWrapper after loading EnvProperties.
 */
package com.syrizo.cas.filter;

import com.syrizo.cas.util.EnvProperties;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.CompositeFilter;

public class PCWrappedConfigCompositeFilter extends CompositeFilter {

    private static final Logger log = LoggerFactory.getLogger(PCWrappedConfigCompositeFilter.class);

    @Override
    public void init(FilterConfig config) throws ServletException {
        // Loading must come before super.init, because CompositeFilter passes the wrapped config
        // to each delegate's init, where parameters are read.
        EnvProperties.load();
        super.init(new FilterConfigWrapper(config));
    }
}
