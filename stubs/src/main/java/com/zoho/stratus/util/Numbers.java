package com.zoho.stratus.util;

/**
 * Stand-in for the storage platform's number parser: parses text as the requested Number type,
 * Integer (the only one the code asks for).
 */
public final class Numbers {

	private Numbers() {
	}

	/**
	 * @throws IllegalArgumentException (NumberFormatException for bad digits) for null, empty or
	 *         non-numeric text, or an unsupported target type
	 */
	public static <T extends Number> T parseNumber(String text, Class<T> target) {
		if (text == null || text.isBlank()) {
			throw new IllegalArgumentException("no number given");
		}
		if (target != Integer.class) {
			throw new IllegalArgumentException("unsupported number type " + target);
		}
		return target.cast(Integer.valueOf(text.trim()));
	}
}
