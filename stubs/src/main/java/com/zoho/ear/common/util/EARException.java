package com.zoho.ear.common.util;

/**
 * Stand-in for the key-management (encryption at rest) service's checked error.
 */
public class EARException extends Exception {

	public EARException(String message) {
		super(message);
	}

	public EARException(String message, Throwable cause) {
		super(message, cause);
	}
}
