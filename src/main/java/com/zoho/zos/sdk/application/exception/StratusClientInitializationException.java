/*
 * Unchecked exception for client initialization failures, exposing all five RuntimeException
 * constructor forms.
 */
package com.zoho.zos.sdk.application.exception;

public class StratusClientInitializationException extends RuntimeException {

    public StratusClientInitializationException() {
    }

    public StratusClientInitializationException(String message) {
        super(message);
    }

    public StratusClientInitializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public StratusClientInitializationException(Throwable cause) {
        super(cause);
    }

    /**
     * Passing false for writableStackTrace skips capturing the stack trace, and false for
     * enableSuppression makes added suppressed exceptions be ignored.
     */
    public StratusClientInitializationException(
            String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
