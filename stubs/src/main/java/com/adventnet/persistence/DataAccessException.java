package com.adventnet.persistence;

/**
 * Stand-in for the persistence framework's data access error. For a duplicate key the cause is a
 * SQLException with error code 1001.
 */
public class DataAccessException extends Exception {

	private final int errorCode;

	public DataAccessException(String message, int errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
