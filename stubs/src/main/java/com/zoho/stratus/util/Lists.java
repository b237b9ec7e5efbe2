package com.zoho.stratus.util;

import java.util.List;

/**
 * Stand-in for the storage platform's list helpers (Guava's partition: consecutive sublists, the
 * last possibly shorter; a size below 1 is an IllegalArgumentException).
 */
public final class Lists {

	private Lists() {
	}

	public static <T> List<List<T>> partition(List<T> list, int size) {
		return com.google.common.collect.Lists.partition(list, size);
	}
}
