/*
 * Caches, per session cookie, the list of business systems the logged-in account may access. get
 * reads the JSON list from Redis; on a miss it asks AppAccessControlService using the account id
 * from AccessControlContext. It then stores the result for 300 units of
 * RedisConstants.EXPIRATION_TIMEUNIT, half the account holder's lifetime. clear removes the entry
 * so the next get rebuilds it.
 */
package com.syrizo.cas.session;

import com.syrizo.cas.constants.RedisConstants;
import com.syrizo.cas.context.AccessControlContext;
import com.syrizo.cas.core.RedisTemplateLocator;
import com.syrizo.cas.dto.AccountDto;
import com.syrizo.cas.dto.AppDto;
import com.syrizo.cas.service.AppAccessControlService;
import com.syrizo.cas.util.JsonUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.stereotype.Component;

/**
 * 登陆用户可访问业务系统列表，映射关系：
 * sessionCookie->List<AppDto>
 */
@Component("sessionAppAccessAttributeHolder")
public class SessionAppAccessAttributeHolder extends AbstractSessionAttributeHolder<List<AppDto>> implements SessionAttributeHolder<List<AppDto>> {

    private static final Logger log = LoggerFactory.getLogger(SessionAppAccessAttributeHolder.class);

    private static final String APP_ACCESS_KEY_PREFIX = "SSO-STORE-APP-ACCESS-";
    private static final Long ttl = 300L;

    @Autowired
    private AppAccessControlService appAccessControlService;
    @Autowired
    private RedisTemplateLocator redisTemplateLocator;

    @Override
    public void clear(String sessionCookie) {
        redisTemplateLocator.lookup().execute(
                new RedisCallback<Boolean>() {

                    @Override
                    public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
                        // Same key layout as get: prefix plus cookie, for example
                        // SSO-STORE-APP-ACCESS-abc.
                        connection.del((APP_ACCESS_KEY_PREFIX + sessionCookie).getBytes());
                        return true;
                    }
        });
        log.debug("清除掉sessionCookie[{}]对应的账户信息", sessionCookie);
    }

    @Override
    public List<AppDto> get(String sessionCookie) {

        String appDtosJson =  redisTemplateLocator.lookup().opsForValue().get(APP_ACCESS_KEY_PREFIX + sessionCookie);
        List<AppDto> appDtos;
        // A blank cached value is treated as a miss.
        if(StringUtils.isNotBlank(appDtosJson)) {
            appDtos = JsonUtil.toList(appDtosJson, AppDto.class);
        } else {

            // Requires AccessControlContext to already hold the login account; its id drives the
            // lookup, while the name appears only in messages.
            AccountDto accountDto = AccessControlContext.getLoginAccount();
            String accountName = AccessControlContext.getLoginAccountName();

            try {
                // Any exception from the service is rethrown as a RuntimeException with the
                // account name, and nothing is cached.
                appDtos = appAccessControlService.getAllowedApps(accountDto.getId());
            } catch (Exception e) {
                throw new RuntimeException("从远程获取用户可访问业务系统列表发生网络故障，账户名称："+accountName, e);
            }
            //用户可访问业务系统列表放入redis，有过期时间
            redisTemplateLocator.lookup().opsForValue().set(APP_ACCESS_KEY_PREFIX + sessionCookie, JsonUtil.toJsonString(appDtos), ttl, RedisConstants.EXPIRATION_TIMEUNIT);
            log.debug("用户可访问用户列表信息被成功放入redis中，sessionCookie：{}，账号名：{}", sessionCookie, accountName);

        }

        return appDtos;

    }
}
