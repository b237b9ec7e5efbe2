package com.zoho.dfs.commons.util;

/**
 * Stand-in for the file-system commons' string helpers.
 */
public final class Strings {

	private Strings() {
	}

	public static boolean hasLength(String value) {
		return value != null && !value.isEmpty();
	}
}
