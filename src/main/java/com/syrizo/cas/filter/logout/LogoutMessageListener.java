/*
 * Fans out each Redis message it receives to every MessageConsumer bean in the Spring context.
 * Spring calls setApplicationContext before the @PostConstruct init, and init needs the context to
 * collect the consumers once. Each consumer is called in turn, and a failing consumer is logged
 * without stopping the rest.
 */
package com.syrizo.cas.filter.logout;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

public class LogoutMessageListener implements MessageListener, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(LogoutMessageListener.class);

    /**
     * Stays null when no consumer beans exist, and onMessage then does nothing.
     */
    private volatile List<MessageConsumer> messageConsumers;

    private volatile ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @PostConstruct
    private void init() {
        Map<String, MessageConsumer> consumerMap = applicationContext.getBeansOfType(MessageConsumer.class);
        if(MapUtils.isNotEmpty(consumerMap)) {
            // Immutable snapshot taken at startup, so consumer beans created later are not called.
            messageConsumers = ImmutableList.copyOf(consumerMap.values());
            log.info("发现登出消息的消费者：{}", consumerMap.keySet());
        }
    }

    @Override
    public void onMessage(Message message, byte[] pattern) {
        if(CollectionUtils.isNotEmpty(messageConsumers)){
            messageConsumers.forEach((consumer) -> {
                // Catching inside the loop keeps one failing consumer from skipping the later
                // ones.
                try {
                    consumer.onMessage(message);
                } catch (Exception e) {
                    log.error("登出消息消费失败：" + new String(message.getBody()), e);
                }
            });
        }
    }

}
