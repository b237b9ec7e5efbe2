/*
 * The Error value is fixed at construction, next to the message and cause, and kept in a final
 * field.
 */
package com.zoho.zos.commons.exceptions;

/**
 * Checked exception for a failed encryption or decryption; the Error says which of the two.
 */
public class CipherException extends Exception {

    private final Error error;

    public CipherException(String message, Throwable cause, Error error) {
        super(message, cause);
        this.error = error;
    }

    public enum Error {
        Encrypt, Decrypt
    }
}
