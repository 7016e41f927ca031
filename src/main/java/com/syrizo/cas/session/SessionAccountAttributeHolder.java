/*
 * Resolves the logged-in account for a session cookie, serving it from Redis when cached. On a
 * miss it fetches staff data from StaffService, converts it with AccountDto.from and caches the
 * JSON for 600 units of RedisConstants.EXPIRATION_TIMEUNIT. The query parameters come from
 * AccessControlContext, so get must run where that context holds the current login. clear drops
 * the cached entry so the next get fetches again.
 */
package com.syrizo.cas.session;

import com.syrizo.cas.constants.RedisConstants;
import com.syrizo.cas.context.AccessControlContext;
import com.syrizo.cas.core.RedisTemplateLocator;
import com.syrizo.cas.dto.AccountDto;
import com.syrizo.cas.util.JsonUtil;
import com.syrizo.ehr.service.StaffService;
import com.syrizo.ehr.service.dto.req.StaffBasicReqDto;
import com.syrizo.ehr.service.dto.resp.StaffBasicRespDto;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.stereotype.Component;

@Component("sessionAccountAttributeHolder")
public class SessionAccountAttributeHolder extends AbstractSessionAttributeHolder<AccountDto> implements SessionAttributeHolder<AccountDto> {

    private static final Logger log = LoggerFactory.getLogger(SessionAccountAttributeHolder.class);

    /**
     * The key is this prefix plus the raw cookie, for example SSO-STORE-ACCOUNT-abc for cookie
     * abc; clear and get must build it identically.
     */
    private final String ACCOUNT_KEY_PREFIX = "SSO-STORE-ACCOUNT-";
    private final Long ttl = 600L;

    @Autowired
    private RedisTemplateLocator redisTemplateLocator;
    @Autowired
    private StaffService staffService;

    @Override
    public void clear(final String sessionCookie) {
        redisTemplateLocator.lookup().execute(
                new RedisCallback<Boolean>() {

                    @Override
                    public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
                        connection.del((ACCOUNT_KEY_PREFIX + sessionCookie).getBytes());
                        return true;
                    }
        });

        log.debug("清除掉sessionCookie[{}]对应的账户信息", sessionCookie);
    }

    @Override
    public AccountDto get(String sessionCookie) {

        if(log.isDebugEnabled()) {
            log.debug("通过sessionCookie查找用户信息:{}", sessionCookie);
        }

        AccountDto accountDto = null;

        String accountJson = redisTemplateLocator.lookup().opsForValue().get(ACCOUNT_KEY_PREFIX + sessionCookie);
        // A blank value counts as a miss, so an empty cached string also triggers a remote fetch.
        if(StringUtils.isNotBlank(accountJson)) {
            accountDto = JsonUtil.fromJson(accountJson, AccountDto.class);
        } else {

            String accountName = AccessControlContext.getLoginAccountName();
            Long accountId = AccessControlContext.getLoginAccountId();

            try {
                //远程获取ehr账户信息
                StaffBasicReqDto  params = new StaffBasicReqDto();
                // The login name, as work email prefix, is preferred; the account id is sent only
                // when the name is blank.
                if(StringUtils.isNotBlank(accountName)) {
                    params.setWorkEmailPrefix(accountName);
                } else {
                    params.setId(accountId);
                }
                if(log.isDebugEnabled()) {
                    log.debug("请求ehr-api，查询参数为：{}", params);
                }
                StaffBasicRespDto staffBasicRespDto = staffService.getStaffBasic(params);
                if(null != staffBasicRespDto) {
                    accountDto = AccountDto.from(staffBasicRespDto);
                }
            } catch (Exception e) {
                throw new RuntimeException("从远程获取账号信息发生网络故障，账户名称：" + accountName, e);
            }

            // A null response means no such staff record; nothing is cached, so the next call asks
            // the remote service again.
            if(accountDto == null) {
                throw new RuntimeException("从远程获取账号信息失败：没有该账号，账户名称：" + accountName);
            }

            //登录用户信息放入redis，有过期时间
            redisTemplateLocator.lookup().opsForValue().set(ACCOUNT_KEY_PREFIX + sessionCookie, JsonUtil.toJsonString(accountDto), ttl, RedisConstants.EXPIRATION_TIMEUNIT);
            // Only the remote path reaches this point; cache hits return without logging here.
            log.debug("用户信息被成功放入redis中，sessionCookie：{}，账号名：{}，用户ID：{}", sessionCookie, accountName, accountId);

        }

        return accountDto;
    }
}
