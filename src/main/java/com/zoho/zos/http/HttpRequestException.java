/*
 * The one exception type of the HTTP client. Each instance carries a Type: local for URL or method
 * setup, io for connection and stream failures, plus unexpected_status and unknown. The type is
 * also written into the message as a "[error type: …]" prefix. Constructors that take no Type use
 * unknown.
 */
package com.zoho.zos.http;

public class HttpRequestException extends Exception {
    private final Type type;

    public enum Type {
        local, unexpected_status, io, unknown;
    }

    private static String formatMessage(Type type, String message) {
        return String.format("[error type: %s] %s", type, message);
    }

    public HttpRequestException(String message) {
        super(formatMessage(Type.unknown, message));
        this.type = Type.unknown;
    }

    public HttpRequestException(String message, Throwable throwable) {
        super(formatMessage(Type.unknown, message), throwable);
        this.type = Type.unknown;
    }

    public HttpRequestException(Throwable throwable, Type type) {
        // No message is passed here, so an io failure reads "[error type: io] null" and the
        // details live in the cause.
        super(formatMessage(type, null), throwable);
        this.type = type;
    }

    public HttpRequestException(String message, Type type) {
        super(formatMessage(type, message));
        this.type = type;
    }

    public HttpRequestException(String message, Throwable throwable, Type type) {
        super(formatMessage(type, message), throwable);
        this.type = type;
    }
}
