package com.zoho.stratus.util;

/**
 * Stand-in for the storage platform's number parser: parses text as the requested Number type.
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
		String value = text.trim();
		Number number;
		if (target == Integer.class) {
			number = Integer.valueOf(value);
		} else if (target == Long.class) {
			number = Long.valueOf(value);
		} else if (target == Short.class) {
			number = Short.valueOf(value);
		} else if (target == Byte.class) {
			number = Byte.valueOf(value);
		} else if (target == Double.class) {
			number = Double.valueOf(value);
		} else if (target == Float.class) {
			number = Float.valueOf(value);
		} else {
			throw new IllegalArgumentException("unsupported number type " + target);
		}
		return target.cast(number);
	}
}
