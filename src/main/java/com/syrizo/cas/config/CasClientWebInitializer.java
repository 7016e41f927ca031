/*
 * Boots the web app from code. One annotation context built from CasClientConfiguration is handed
 * to both the root context loader and the dispatcher servlet, so filters and controllers share one
 * set of beans. ServletListener is registered, and the mobileCasChainFilter bean is exposed to the
 * container through a delegating proxy on *.m URLs.
 */
package com.syrizo.cas.config;

import com.syrizo.cas.listener.ServletListener;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Web启动：根上下文、DispatcherServlet、ServletListener，以及在 pcCasChainFilter 之后运行的移动端过滤器链（*.m）
 */
public class CasClientWebInitializer implements WebApplicationInitializer {

    @Override
    public void onStartup(ServletContext servletContext) {
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(CasClientConfiguration.class);
        servletContext.addListener(new ContextLoaderListener(context));
        servletContext.addListener(ServletListener.class);

        ServletRegistration.Dynamic dispatcher = servletContext.addServlet("dispatcher", new DispatcherServlet(context));
        dispatcher.setLoadOnStartup(1);
        dispatcher.addMapping("/");

        DelegatingFilterProxy mobileCasChainFilter = new DelegatingFilterProxy("mobileCasChainFilter", context);
        // Lets the container's init and destroy calls reach the mobileCasChainFilter bean, not
        // just its doFilter.
        mobileCasChainFilter.setTargetFilterLifecycle(true);
        // Null dispatcher types means REQUEST dispatches only, and true appends this mapping after
        // filters already declared.
        servletContext.addFilter("mobileCasChainFilter", mobileCasChainFilter).addMappingForUrlPatterns(null, true, "*.m");
    }
}
