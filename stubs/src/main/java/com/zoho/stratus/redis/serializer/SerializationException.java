package com.zoho.stratus.redis.serializer;

/**
 * Stand-in for the storage platform's (unchecked) Redis serialization failure.
 */
public class SerializationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
