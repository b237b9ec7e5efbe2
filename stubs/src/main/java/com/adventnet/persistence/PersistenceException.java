package com.adventnet.persistence;

/**
 * Stand-in for the persistence framework's general persistence error.
 */
public class PersistenceException extends Exception {

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
