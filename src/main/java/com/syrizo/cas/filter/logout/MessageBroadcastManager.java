/*
 * Sends a Redis message on to the other servers, via publish.
 */
package com.syrizo.cas.filter.logout;

import org.springframework.data.redis.connection.Message;

public interface MessageBroadcastManager {

    void broadcast(Message message);

}
