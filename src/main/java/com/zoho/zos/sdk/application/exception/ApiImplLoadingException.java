/*
 * Unchecked exception for failures in loading an API implementation; its constructors pass
 * straight through to RuntimeException.
 */
package com.zoho.zos.sdk.application.exception;

public class ApiImplLoadingException extends RuntimeException  {

    public ApiImplLoadingException() {
    }

    public ApiImplLoadingException(String message) {
        super(message);
    }

    public ApiImplLoadingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApiImplLoadingException(Throwable cause) {
        super(cause);
    }
}
