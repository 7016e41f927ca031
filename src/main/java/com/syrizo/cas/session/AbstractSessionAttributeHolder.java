/*
 * Base class for attribute holders that registers each Spring-created instance with the shared
 * container after injection, so the container's clear reaches it.
 */
package com.syrizo.cas.session;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSessionAttributeHolder<T> implements SessionAttributeHolder<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractSessionAttributeHolder.class);

    @Autowired
    private SessionAttributeHolderContainer sessionAttributeHolderContainer;

    @PostConstruct
    private void afterInit() {
        // getClass() gives the concrete subclass as the key. A second bean of the same class
        // replaces the first one.
        sessionAttributeHolderContainer.register(getClass(), this);
        log.debug("注册成功：{}", getClass().getCanonicalName());
    }

}
