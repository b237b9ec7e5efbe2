package com.zoho.stratus.util;

import com.google.common.base.Splitter;

import java.util.List;

/**
 * Stand-in for the storage platform's string helpers: null/empty/blank tests, whitespace removal
 * and a splitter that keeps empty fields (on Guava's {@link Splitter}).
 */
public final class Strings {

	private Strings() {
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean anyNullOrEmpty(String... values) {
		for (String value : values) {
			if (isNullOrEmpty(value)) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasLength(String value) {
		return value != null && !value.isEmpty();
	}

	/** Not null and not only whitespace. */
	public static boolean hasValue(String value) {
		return !isBlank(value);
	}

	/** Null, empty or only whitespace. */
	public static boolean isBlank(String value) {
		return value == null || value.isBlank();
	}

	/** Removes every whitespace character, leading, trailing and inner; null stays null. */
	public static String trimAllWhitespace(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		value.codePoints().filter(c -> !Character.isWhitespace(c)).forEach(sb::appendCodePoint);
		return sb.toString();
	}

	/** Splits on every delimiter, keeping empty fields (trailing ones too): "a::b:" gives [a, "", b, ""]. */
	public static List<String> tokenizer(String value, char delimiter) {
		return Splitter.on(delimiter).splitToList(value);
	}
}
