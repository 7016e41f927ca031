/*
 * Registers session attribute holders by class and clears a cookie's attributes through them.
 */
package com.syrizo.cas.session;

interface SessionAttributeHolderContainer {

    void register(Class<?> clazz, SessionAttributeHolder sessionAttributeHolder);

    void clear(String sessionCookie);
}
