package com.syrizo.cas.session;

/**
 * sessionCookie到任意对象映射关系维护
 */
public interface SessionAttributeHolder<T> {

    /**
     * 清除session对应属性
     */
    void clear(String sessionCookie);

    /**
     * sessionCookie查找属性
     */
    T get(String sessionCookie);
}
