package com.zoho.stratus.bridge;

/**
 * Stand-in for the storage-server protocol's error for a message body that cannot be read.
 */
public class MessageBodySerializationException extends Exception {

	public MessageBodySerializationException(String message) {
		super(message);
	}

	public MessageBodySerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
