package com.zoho.dfs.commons.util;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Stand-in for the file-system commons' Base58 codec (the Bitcoin alphabet; each leading zero
 * byte is a leading '1').
 */
public final class Base58 {

	private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
	private static final BigInteger BASE = BigInteger.valueOf(58);

	private Base58() {
	}

	public static String encode(byte[] bytes) {
		int zeros = 0;
		while (zeros < bytes.length && bytes[zeros] == 0) {
			zeros++;
		}
		StringBuilder sb = new StringBuilder();
		BigInteger value = new BigInteger(1, bytes);
		while (value.signum() > 0) {
			BigInteger[] qr = value.divideAndRemainder(BASE);
			sb.append(ALPHABET.charAt(qr[1].intValue()));
			value = qr[0];
		}
		sb.append("1".repeat(zeros));
		return sb.reverse().toString();
	}

	/** @throws IllegalArgumentException for a character outside the alphabet */
	public static byte[] decode(String text) {
		int zeros = 0;
		while (zeros < text.length() && text.charAt(zeros) == '1') {
			zeros++;
		}
		BigInteger value = BigInteger.ZERO;
		for (int i = zeros; i < text.length(); i++) {
			int digit = ALPHABET.indexOf(text.charAt(i));
			if (digit < 0) {
				throw new IllegalArgumentException("invalid Base58 character '" + text.charAt(i) + "'");
			}
			value = value.multiply(BASE).add(BigInteger.valueOf(digit));
		}
		byte[] magnitude = value.signum() == 0 ? new byte[0] : value.toByteArray();
		if (magnitude.length > 0 && magnitude[0] == 0) {
			magnitude = Arrays.copyOfRange(magnitude, 1, magnitude.length);
		}
		byte[] result = new byte[zeros + magnitude.length];
		System.arraycopy(magnitude, 0, result, zeros, magnitude.length);
		return result;
	}
}
