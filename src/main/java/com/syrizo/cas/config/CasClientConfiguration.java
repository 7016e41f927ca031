/*
 * Spring configuration that builds the CAS client's beans. Two composite filter chains, one for PC
 * and one for mobile, are assembled from component-scanned filters. It also creates a local HTTP
 * session store, a Jedis connection with a string Redis template, and a listener container that
 * feeds messages on the logout topic to LogoutMessageListener. Placeholders are resolved from the
 * two classpath property files, and where keys repeat the later-listed cas-client.properties takes
 * precedence. The static block runs EnvProperties.load as soon as this class initializes.
 */
package com.syrizo.cas.config;

import com.syrizo.cas.filter.MobileWrappedConfigCompositeFilter;
import com.syrizo.cas.filter.PCWrappedConfigCompositeFilter;
import com.syrizo.cas.filter.authenticate.AccountContextInitFilter;
import com.syrizo.cas.filter.authenticate.Cas30ProxyReceivingTicketValidationFilter;
import com.syrizo.cas.filter.authenticate.ClusteredAuthenticationFilter;
import com.syrizo.cas.filter.authenticate.MobileAuthenticationDelegateFilter;
import com.syrizo.cas.filter.authenticate.RedirectOnErrorFilter;
import com.syrizo.cas.filter.authorize.AppAuthorizationFilter;
import com.syrizo.cas.filter.logout.LogoutMessageListener;
import com.syrizo.cas.filter.logout.SingleSignOutFilter;
import com.syrizo.cas.session.LocalHttpSessionStorage;
import com.syrizo.cas.util.EnvProperties;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * cas客户端的Spring配置：创建过滤器链、本地会话存储、Redis模板与登出消息监听
 */
@Configuration
@EnableWebMvc
@ComponentScan({"com.syrizo.cas", "com.syrizo.ehr"})
@PropertySource({"classpath:cas-client-base.properties", "classpath:cas-client.properties"})
public class CasClientConfiguration {

    static {
        // NoAuthController builds its page when its class loads, before the filters load the settings
        EnvProperties.load();
    }

    // Declared static so that this BeanFactoryPostProcessor is created before the configuration
    // instance and can resolve the @Value placeholders used by the other bean methods.
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    @Bean
    public PCWrappedConfigCompositeFilter pcCasChainFilter(RedirectOnErrorFilter redirectOnErrorFilter,
            SingleSignOutFilter singleSignOutFilter, ClusteredAuthenticationFilter clusteredAuthenticationFilter,
            Cas30ProxyReceivingTicketValidationFilter ticketValidationFilter,
            AccountContextInitFilter accountContextInitFilter, AppAuthorizationFilter appAuthorizationFilter) {
        PCWrappedConfigCompositeFilter filter = new PCWrappedConfigCompositeFilter();
        // The list order is the filter order. App authorization comes last, after the account
        // context filter has run.
        filter.setFilters(Arrays.asList(redirectOnErrorFilter, singleSignOutFilter, clusteredAuthenticationFilter,
                ticketValidationFilter, accountContextInitFilter, appAuthorizationFilter));
        return filter;
    }

    @Bean
    public MobileWrappedConfigCompositeFilter mobileCasChainFilter(RedirectOnErrorFilter redirectOnErrorFilter,
            MobileAuthenticationDelegateFilter mobileAuthenticationDelegateFilter,
            AccountContextInitFilter accountContextInitFilter) {
        MobileWrappedConfigCompositeFilter filter = new MobileWrappedConfigCompositeFilter();
        // The mobile chain replaces single sign-out, CAS authentication and ticket validation with
        // one mobile authentication delegate, and it has no app authorization step.
        filter.setFilters(Arrays.asList(redirectOnErrorFilter, mobileAuthenticationDelegateFilter, accountContextInitFilter));
        return filter;
    }

    @Bean
    public LocalHttpSessionStorage localHttpSessionStorage() {
        return new LocalHttpSessionStorage();
    }

    // Standalone Redis only. If redis.port is not an integer, the conversion fails and the context
    // does not start.
    @Bean
    public JedisConnectionFactory redisConnectionFactory(@Value("${redis.host}") String host, @Value("${redis.port}") int port) {
        return new JedisConnectionFactory(new RedisStandaloneConfiguration(host, port));
    }

    // Keys and values are kept as strings, and this template uses the same connection factory as
    // the listener container below.
    @Bean
    public StringRedisTemplate redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        return new StringRedisTemplate(redisConnectionFactory);
    }

    @Bean
    public LogoutMessageListener logoutMessageListener() {
        return new LogoutMessageListener();
    }

    // Subscribes the one logout listener to the single channel named by cas.logout.topic, over the
    // shared connection factory.
    @Bean
    public RedisMessageListenerContainer logoutMessageListenerContainer(RedisConnectionFactory redisConnectionFactory,
            LogoutMessageListener logoutMessageListener, @Value("${cas.logout.topic}") String logoutTopic) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(redisConnectionFactory);
        container.addMessageListener(logoutMessageListener, new ChannelTopic(logoutTopic));
        return container;
    }
}
