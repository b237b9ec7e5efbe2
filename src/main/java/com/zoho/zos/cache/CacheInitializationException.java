/*
 * Two constructors pass a message, and optionally a cause, straight to Exception, so callers must
 * catch or declare the failure.
 */
package com.zoho.zos.cache;

/**
 * Checked exception raised when a Redis cache cannot be set up.
 */
public class CacheInitializationException extends Exception {

	public CacheInitializationException(String message) {
		super(message);
	}

	public CacheInitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
