/*
 * Supplies new session id strings, with the format left to implementations.
 */
package com.syrizo.cas.session;

public interface SessionIdGenerator {

	String generate();
	
}
