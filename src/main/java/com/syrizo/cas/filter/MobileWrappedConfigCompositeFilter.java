/*
 * Loads EnvProperties, then initialises Spring's CompositeFilter with a FilterConfigWrapper, so
 * each delegate filter reads mapped init parameters from those properties first.
 */
package com.syrizo.cas.filter;

import com.syrizo.cas.util.EnvProperties;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.springframework.web.filter.CompositeFilter;

public class MobileWrappedConfigCompositeFilter extends CompositeFilter {
    @Override
    public void init(FilterConfig config) throws ServletException {
        EnvProperties.load();
        super.init(new FilterConfigWrapper(config));
    }
}
