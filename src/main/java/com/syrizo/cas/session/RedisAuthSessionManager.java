/*
 * Keeps each single sign-on login in Redis under three one-day keys: ticket to session cookie,
 * session cookie to ticket, and session cookie to the assertion stored as JSON. recordSession
 * writes all three, and the lookups read them back. Reading the assertion rebuilds an
 * AssertionImpl and renews only that key's expiry. Destroying by ticket first resolves the cookie,
 * then hands off to destroying by cookie, which deletes the keys and clears the cookie's holder
 * attributes. Each Redis call uses a template fetched from RedisTemplateLocator at the moment of
 * use.
 */
package com.syrizo.cas.session;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.cas.core.RedisTemplateLocator;
import com.syrizo.cas.util.JsonUtil;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.AssertionImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class RedisAuthSessionManager implements AuthSessionManager {
	private static final Logger log = LoggerFactory.getLogger(RedisAuthSessionManager.class);

	/**
	 * 缓存时间：1天
	 */
	private final static long TTL = 86400;

	private final static TimeUnit CACHE_TIME_UNIT = TimeUnit.SECONDS;

	private final static String SSO_SESSION_COOKIE_KEY_PREFIX = "SSO-SC-2-ASSERTION-";

	private final static String SSO_SESSION_COOKIE_2_ST_KEY_PREFIX = "SSO-MAPPING-SC-2-ST-";
	private final static String SSO_ST_2_SESSION_COOKIE_KEY_PREFIX = "SSO-MAPPING-ST-2-SC-";

	@Autowired
	private RedisTemplateLocator redisTemplateLocator;

	@Autowired
	private SessionAttributeHolderContainer sessionAttributeHolderContainer;
	

	/**
	 * Each prefix is joined directly to the raw ticket or cookie; for ticket ST-1 the
	 * ticket-to-cookie key is SSO-MAPPING-ST-2-SC-ST-1.
	 */
	private static String getST2SCCacheKey(String ticket) {
		return SSO_ST_2_SESSION_COOKIE_KEY_PREFIX + ticket;
	}
	
	private static String getSC2STCacheKey(String sessionCookie) {
		return SSO_SESSION_COOKIE_2_ST_KEY_PREFIX + sessionCookie;
	}


	private static String getSC2AssertionCacheKey(String sessionCookie) {
		return SSO_SESSION_COOKIE_KEY_PREFIX + sessionCookie;
	}

	/**
	 * The three writes are separate SET calls, so a failure partway leaves only some keys written,
	 * and each key starts its own full TTL.
	 */
	@Override
	public void recordSession(String ticket, String sessionCookie, Assertion assertion) {

		getRedisTemplate().opsForValue().set(getST2SCCacheKey(ticket), sessionCookie, TTL, CACHE_TIME_UNIT);

		getRedisTemplate().opsForValue().set(getSC2STCacheKey(sessionCookie), ticket, TTL, CACHE_TIME_UNIT);
		
		
		getRedisTemplate().opsForValue().set(getSC2AssertionCacheKey(sessionCookie), JsonUtil.toJsonString(assertion), TTL, CACHE_TIME_UNIT);
		
		log.info("添加session信息到共享存储成功，sessionCookie[{}]、ticket[{}]", sessionCookie, ticket);
	}

	@Override
	public Assertion getAssertionBySessionCookie(String sessionCookie) {
		String assertionStr = getRedisTemplate().opsForValue().get(getSC2AssertionCacheKey(sessionCookie));
		// A missing key means the session expired or was destroyed, and callers get null instead
		// of an exception; on a hit the assertion key is reset to a full day, while both ticket
		// mapping keys keep their original expiry.
		if(assertionStr == null) 
			return null;
		//续期
		getRedisTemplate().opsForValue().set(getSC2AssertionCacheKey(sessionCookie), assertionStr, TTL, CACHE_TIME_UNIT);
		
		JsonNode assertionNode = JsonUtil.toNode(assertionStr);
		JsonNode principalNode = assertionNode.get("principal");
		if(principalNode==null){
			// The stored JSON must carry a principal, whose name and attributes become an
			// AttributePrincipalImpl.
			throw new RuntimeException("principal为空，sessionCookie为："+sessionCookie);
		}
		Map<String,Object> attributes = JsonUtil.toMap(principalNode.get("attributes").toString());
		AttributePrincipalImpl principal = new AttributePrincipalImpl(principalNode.get("name").asText(), attributes);
		// Dates are stored as epoch milliseconds; an absent or JSON-null field gives a null Date,
		// while a stored 0 gives the epoch itself.
		JsonNode validFromDateNode = assertionNode.get("validFromDate");
		Date validFromDate = null;
		if(validFromDateNode!=null && !validFromDateNode.isNull()){
			validFromDate = new Date(validFromDateNode.asLong());
		}
		JsonNode validUntilDateNode = assertionNode.get("validUntilDate");
		Date validUntilDate = null;
		if(validUntilDateNode!=null && !validUntilDateNode.isNull()){
			validUntilDate = new Date(validUntilDateNode.asLong());
		}
		JsonNode authenticationDateNode = assertionNode.get("authenticationDate");
		Date authenticationDate = null;
		if(authenticationDateNode!=null && !authenticationDateNode.isNull()){
			authenticationDate = new Date(authenticationDateNode.asLong());
		}
		
		// Assertion-level attributes are not restored, so only the principal's attributes survive
		// the round trip.
		return new AssertionImpl(principal, validFromDate, validUntilDate, authenticationDate, Collections.emptyMap());
	}
 

	@Override
	public String getTicketBySessionCookie(String sessionCookie) {
		return getRedisTemplate().opsForValue().get(getSC2STCacheKey(sessionCookie));
	}

	@Override
	public void destroySessionByTicket(String ticket) {
		final String ST2SCCacheKey = getST2SCCacheKey(ticket);
		// The cookie is read before the ticket key is deleted, because afterwards this mapping
		// could no longer be resolved.
		String sessionCookie = getRedisTemplate().opsForValue().get(ST2SCCacheKey);
		

		// Deletes through the raw connection using the key's String.getBytes(), not through the
		// template's key serializer.
		getRedisTemplate().execute(new RedisCallback<Boolean>(){

			@Override
			public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
				connection.del(ST2SCCacheKey.getBytes());
				return true;
			}});
		
		// With no cookie found, only the ticket key is removed; the cookie-side keys and holder
		// attributes cannot be located.
		if (sessionCookie == null) {
			log.info("共享存储已不存在ticket对应的sessionCookie：{}", ticket);
		} else {
			destroySessionBySessionCookie(sessionCookie);
			log.info("从共享存储删除ticket对应的session信息：{}", ticket);
		}

		
	}

	@Override
	public void destroySessionBySessionCookie(String sessionCookie) {
		// Blank cookies return before any Redis delete or holder clear.
		if (StringUtils.isBlank(sessionCookie)) {
			log.info("从共享存储删除sessionCookie对应的session信息失败，sessionCookie为空");
			return;
		}
		
		final String SC2STCacheKey = getSC2STCacheKey(sessionCookie);
		// The ticket is read first so its reverse ticket-to-cookie key can be deleted in the same
		// callback.
		String ticket =getRedisTemplate().opsForValue().get(SC2STCacheKey);
		
		getRedisTemplate().execute(new RedisCallback<Boolean>(){

			@Override
			public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
				connection.del(SC2STCacheKey.getBytes());
				connection.del(getST2SCCacheKey(ticket).getBytes());
				connection.del(getSC2AssertionCacheKey(sessionCookie).getBytes());
				return true;


			}});
		
		// Asks the holder container to drop the attributes cached for this cookie.
		sessionAttributeHolderContainer.clear(sessionCookie);
		log.info("从共享存储删除sessionCookie对应的session信息：{}", sessionCookie);
	}

	@Override
	public String getSessionCookieByTicket(String ticket) {
		return getRedisTemplate().opsForValue().get(getST2SCCacheKey(ticket));
	}
	
	/**
	 * Looked up on every call, so each operation uses whatever template the locator returns at
	 * that moment.
	 */
	private RedisTemplate<String, String> getRedisTemplate() {
		return redisTemplateLocator.lookup();
	}

	

}
