/*
 * Unchecked exception for a failed purge of an element; errorType stays null unless the
 * three-argument constructor is used, which lets a big-file purge failure be told apart from a
 * normal-file one.
 */
package com.zoho.zos.commons.exceptions;

public class PurgeElementFailureException extends RuntimeException{

    private ErrorType errorType;

    public PurgeElementFailureException(String message) {
        super(message);
    }

    public PurgeElementFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public PurgeElementFailureException(String message, Throwable cause, ErrorType errorType) {
        super(message, cause);
        this.errorType = errorType;
    }

    public enum ErrorType {
        PURGE_BIG_FILE_EXCEPTION, PURGE_NORMAL_FILE_EXCEPTION
    }
}
