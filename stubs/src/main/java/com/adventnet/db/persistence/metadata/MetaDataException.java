package com.adventnet.db.persistence.metadata;

/**
 * Stand-in for the persistence framework's schema metadata error.
 */
public class MetaDataException extends Exception {

	public MetaDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
