/*
 * Handles logout broadcasts from other servers: the message body is read as a ticket, and that
 * ticket's local session is removed from HttpSessionStorage.
 */
package com.syrizo.cas.filter.logout;

import com.syrizo.cas.session.HttpSessionStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.Message;
import org.springframework.stereotype.Component;

@Component
public class LogoutMessageConsumer implements MessageConsumer {

    private static final Logger log = LoggerFactory.getLogger(LogoutMessageConsumer.class);

    @Autowired
    private HttpSessionStorage httpSessionStorage;

    @Override
    public void onMessage(Message message) {
        // Decodes with the platform default charset, which matches the sender's getBytes only when
        // both servers share that default.
        String ticket = new String(message.getBody());
        log.info("收到其他服务器广播用户退出消息，ticket：{}", ticket);
        httpSessionStorage.removeSessionByTicket(ticket);
    }

}
