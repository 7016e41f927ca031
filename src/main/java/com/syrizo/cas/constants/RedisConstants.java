package com.syrizo.cas.constants;

import java.util.concurrent.TimeUnit;

/**
 * Redis常量
 *
 */
public interface RedisConstants {

    /** key：REDIS缓存key的前缀 **/
    public static final String CAS_KEY_PREFIX = "SSO";

    /** Redis中有效期的时间单位，默认为秒 */
    public static final TimeUnit EXPIRATION_TIMEUNIT = TimeUnit.SECONDS;

}
