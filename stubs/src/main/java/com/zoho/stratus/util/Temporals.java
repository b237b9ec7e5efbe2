package com.zoho.stratus.util;

import java.sql.Timestamp;

/**
 * Stand-in for the storage platform's clock helpers (the system clock).
 */
public final class Temporals {

	private Temporals() {
	}

	public static long currentEpoch() {
		return System.currentTimeMillis();
	}

	public static Timestamp currentTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}
}
