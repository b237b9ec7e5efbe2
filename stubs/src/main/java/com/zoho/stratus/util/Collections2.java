package com.zoho.stratus.util;

import java.util.Collection;

/**
 * Stand-in for the storage platform's collection helpers.
 */
public final class Collections2 {

	private Collections2() {
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
