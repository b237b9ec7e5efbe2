/*
 * All three constructors require an ErrorCode and keep it in a final field, so every instance
 * carries one next to its message, its cause or both.
 */
package com.zoho.zos.commons.storage;

/**
 * Checked exception for a failed read or write of stored content; the ErrorCode tells callers
 * which kind of failure it was.
 */
public class StorageException extends Exception {

    private final ErrorCode errorCode;

    public StorageException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * With only a cause given, the message becomes the cause's toString, as Exception's cause
     * constructor derives it.
     */
    public StorageException(Throwable cause, ErrorCode errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    public StorageException(String message, Throwable cause, ErrorCode errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public enum ErrorCode {
        OTHER, IO_ERROR, RATE_LIMIT_EXCEEDED, OBJECT_NOT_FOUND, DFS_ERROR, CONTENT_LENGTH_MISMATCH, ENCRYPTION_ERROR, DB_ERROR, OBJECT_EXISTS
    }
}
