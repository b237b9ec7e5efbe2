package com.zoho.stratus.bridge;

/**
 * Stand-in for the storage-server protocol's error for a signature that cannot be made.
 */
public class SignatureException extends Exception {

	public SignatureException(String message) {
		super(message);
	}

	public SignatureException(String message, Throwable cause) {
		super(message, cause);
	}
}
