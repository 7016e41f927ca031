/*
 * Callback receiving an application id and ticket for an invalidated session.
 */
package com.syrizo.cas.filter.logout;

public interface SessionInvalidMessageConsumer {
    void onMessage(String appId, String ticket);
}
