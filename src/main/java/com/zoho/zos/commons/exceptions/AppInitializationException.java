/*
 * Only one constructor exists, so every instance carries both a message and a cause.
 */
package com.zoho.zos.commons.exceptions;

/**
 * Checked exception that accepts a message and a cause.
 */
public class AppInitializationException extends Exception {

    public AppInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
