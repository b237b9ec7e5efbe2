/*
 * Unchecked exception for authentication failures in the client; every constructor passes its
 * arguments directly to RuntimeException.
 */
package com.zoho.zos.sdk.application.exception;

public class StratusClientAuthenticationException extends RuntimeException {
    public StratusClientAuthenticationException() {
    }

    public StratusClientAuthenticationException(String message) {
        super(message);
    }

    public StratusClientAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    public StratusClientAuthenticationException(Throwable cause) {
        super(cause);
    }
}
