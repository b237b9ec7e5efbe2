package com.zoho.stratus.util;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the storage platform's duration parser. Accepts ISO-8601 ("PT10M", "P1D"),
 * a number with a unit ("500ms", "30s", "10m", "2h", "1d") and a bare number of seconds.
 */
public final class Durations {

	private static final Pattern WITH_UNIT = Pattern.compile("(\\d+)\\s*(ms|s|m|h|d)?", Pattern.CASE_INSENSITIVE);

	private Durations() {
	}

	/** @throws IllegalArgumentException for null, blank or unparsable text */
	public static Duration parse(String text) {
		if (text == null || text.isBlank()) {
			throw new IllegalArgumentException("no duration given");
		}
		String value = text.trim();
		Matcher m = WITH_UNIT.matcher(value);
		if (m.matches()) {
			long amount = Long.parseLong(m.group(1));
			String unit = m.group(2) == null ? "s" : m.group(2).toLowerCase();
			switch (unit) {
				case "ms":
					return Duration.ofMillis(amount);
				case "m":
					return Duration.ofMinutes(amount);
				case "h":
					return Duration.ofHours(amount);
				case "d":
					return Duration.ofDays(amount);
				default:
					return Duration.ofSeconds(amount);
			}
		}
		try {
			return Duration.parse(value);
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("invalid duration: " + text, e);
		}
	}
}
