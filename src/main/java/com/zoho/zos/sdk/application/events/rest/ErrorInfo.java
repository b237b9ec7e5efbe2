package com.zoho.zos.sdk.application.events.rest;

import java.util.Optional;

/**
 * The type is mandatory and the exception optional; both are fixed once created.
 */
public class ErrorInfo {

    private final Type type;
    private final Exception exception;

    private ErrorInfo(Type type, Exception exception) {
        this.type = type;
        this.exception = exception;
    }

    /**
     * Returns the type of this error information.
     *
     * @return the type of error
     */
    public Type getType() {
        return type;
    }

    /**
     * Returns the optional exception for this error.
     *
     * @return an {@code Optional<Exception>}, present if an exception is available
     */
    public Optional<Exception> getException() {
        // A missing exception comes back as Optional.empty rather than null.
        return Optional.ofNullable(exception);
    }

    /**
     * Creates an instance of {@code ErrorInfo} for the given error type without an
     * associated exception.
     *
     * @param type the error type
     * @return an {@code ErrorInfo} instance with the specified type and no
     *         exception
     */
    public static ErrorInfo ofType(Type type) {
        // Goes through the same type check, so a null type still throws IllegalArgumentException.
        return ofTypeAndException(type, null);
    }

    /**
     * Creates an instance of {@code ErrorInfo} for the given error type and an
     * optional associated exception.
     *
     * @param type      the error type
     * @param exception the exception (can be null)
     * @return an {@code ErrorInfo} instance
     * @throws IllegalArgumentException if the provided type is null
     */
    public static ErrorInfo ofTypeAndException(Type type, Exception exception) {
        // Only the type is checked; a null exception is accepted.
        if (type == null) {
            throw new IllegalArgumentException("'type' is required");
        }
        return new ErrorInfo(type, exception);
    }

    /**
     * Enum representing the various types of errors.
     */
    public enum Type {
        DISK_WRITE_ERROR,
        META_PERSISTENCE_ERROR,
        UNKNOWN_ERROR
    }
}
