/*
 * Finds the RedisTemplate bean lazily. Spring injects the application context and the configured
 * bean name. The first lookup call resolves the template by that name if one is set, otherwise by
 * type, and caches it for every later call.
 */
package com.syrizo.cas.core;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * redis 模板定位
 * 支持配置模板名称，未配置时通过类型获取
 *
 */
@Component
public class RedisTemplateLocator implements ApplicationContextAware{
    private static final Logger log = LoggerFactory.getLogger(RedisTemplateLocator.class);

    private volatile ApplicationContext applicationContext;

    /**
     * An empty value makes lookup resolve the template by type instead of by name.
     */
    @Value(value = "${redis.template.beanName}")
    private volatile String redisTemplateBeanName;

    private volatile RedisTemplate<String,String> redisTemplate;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public RedisTemplate<String, String> lookup() {
        // Double-checked locking: the volatile field lets this unlocked check see a fully assigned
        // template, and the check inside the lock stops two threads from both resolving it.
        if (null == this.redisTemplate) {
            synchronized (this) {
                if(null == this.redisTemplate){
                    if(StringUtils.isNotEmpty(redisTemplateBeanName)) {
                        log.debug("通过类型和名称查找redisTemplace，名称为：{}", redisTemplateBeanName);
                        this.redisTemplate = this.applicationContext.getBean(redisTemplateBeanName,RedisTemplate.class);
                    } else {
                        log.debug("通过类型查找redisTemplace");
                        // By-type lookup throws if the context holds none or several RedisTemplate
                        // beans, so in that case a bean name must be configured.
                        this.redisTemplate = this.applicationContext.getBean(RedisTemplate.class);
                    }
                    Assert.notNull(this.redisTemplate,"找不到RedisTemplace，配置的bean名称为"+redisTemplateBeanName);
                }
            }

        }
        return redisTemplate;
    }

}
