/*
 * Publishes a Redis message through the connection of the template returned by
 * RedisTemplateLocator. The message's channel names the channel and its body is the payload.
 */
package com.syrizo.cas.filter.logout;

import com.syrizo.cas.core.RedisTemplateLocator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.stereotype.Component;

@Component
public class LogoutMessageBroadcastManagerImpl implements MessageBroadcastManager {

    @Autowired
    private RedisTemplateLocator redisTemplateLocator;

    @Override
    public void broadcast(Message message) {
        // The callback's Boolean is whether publish returned non-null, and execute's result is
        // discarded.
        redisTemplateLocator.lookup().execute((RedisCallback<Boolean>) conn -> conn.publish(message.getChannel(), message.getBody()) != null);
    }

}
