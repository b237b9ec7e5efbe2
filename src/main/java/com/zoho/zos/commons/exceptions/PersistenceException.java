/*
 * Four constructors forward the message and cause to Exception, and only the cause-plus-ErrorType
 * one sets the error type.
 */
package com.zoho.zos.commons.exceptions;

/**
 * Checked exception for a failed repository operation. The ErrorType is null unless a caller
 * names one, as the repositories do for a duplicate key.
 */
public class PersistenceException extends Exception {

    private ErrorType errorType;

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }

    /**
     * This is the only way to set the type. A catcher tests getErrorType() == DUPLICATE_ENTRY and
     * must allow for null from the other constructors.
     */
    public PersistenceException(Throwable cause, ErrorType errorType) {
        super(cause);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public enum ErrorType {
        DUPLICATE_ENTRY
    }
}
