/*
 * Both constructors forward straight to Exception and keep no extra state, so the message and any
 * cause are all a catcher gets.
 */
package com.zoho.zos.commons.exceptions;

/**
 * Checked exception that accepts a message and an optional cause.
 */
public class ContentStorageException extends Exception {

    public ContentStorageException(String message) {
        super(message);
    }

    public ContentStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
