/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.syrizo.cas.exception;

/**
 * 身份认证失败
 */
public class AuthenticationFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String message) {
        super(message);
    }
}
