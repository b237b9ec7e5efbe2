package com.zoho.stratus.util;

/**
 * Stand-in for the storage platform's argument assertions.
 */
public final class Assert {

	private Assert() {
	}

	public static void notNull(Object value, String message) {
		if (value == null) {
			throw new IllegalArgumentException(message);
		}
	}
}
