/*
 * Keeps one holder per registered class in a concurrent map and sends a clear call for a session
 * cookie to each of them. Holders leave the map only when this bean is destroyed.
 */
package com.syrizo.cas.session;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

@Component
public class DefaultSessionAttributeHolderContainer implements SessionAttributeHolderContainer {

    private final ConcurrentHashMap<Class<?>, SessionAttributeHolder> holderDefinitionMap =
        new ConcurrentHashMap<>();

    @Override
    public void register(Class<?> holderClass, SessionAttributeHolder holder) {
        // Registering the same class again replaces the earlier holder.
        holderDefinitionMap.put(holderClass, holder);
    }

    /**
     * 让所有已注册的holder清除该会话的属性
     *
     * @param sessionCookie 唯一会话标识
     */
    @Override
    public void clear(String sessionCookie) {
        // Iteration over the map is weakly consistent, so a holder registered during a clear may
        // or may not be reached.
        holderDefinitionMap.values().forEach(holder -> holder.clear(sessionCookie));
    }

    @SuppressWarnings("unused")
    @PreDestroy
    private void destroy() {
        holderDefinitionMap.clear();
    }
}
