/*
 * Handles one received message; LogoutMessageListener calls every implementation in turn.
 */
package com.syrizo.cas.filter.logout;

import org.springframework.data.redis.connection.Message;

public interface MessageConsumer {

    void onMessage(Message message);

}
