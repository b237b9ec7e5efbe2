package com.zoho.stratus.util;

import com.google.common.hash.Hashing;

/**
 * Stand-in for the storage platform's digest helpers (MD5 through Guava's {@link Hashing}).
 */
public final class Digests {

	private Digests() {
	}

	/** Lowercase 32-character hex MD5 of the bytes. */
	@SuppressWarnings("deprecation")
	public static String hexMd5Of(byte[] bytes) {
		return Hashing.md5().hashBytes(bytes).toString();
	}
}
