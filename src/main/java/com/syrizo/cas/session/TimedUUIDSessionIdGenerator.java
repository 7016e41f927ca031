/*
 * Builds each id from the current epoch milliseconds, a dot, and a random UUID string.
 */
package com.syrizo.cas.session;

import java.util.UUID;

/**
 * 带时间戳的UUID生成算法
 */
public class TimedUUIDSessionIdGenerator implements SessionIdGenerator {

	@Override
	public String generate() {
		return System.currentTimeMillis() + "." + UUID.randomUUID().toString();
	}

}
