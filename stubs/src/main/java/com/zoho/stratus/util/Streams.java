package com.zoho.stratus.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the storage platform's stream helpers, on the JDK's {@link InputStream} methods.
 */
public final class Streams {

	private Streams() {
	}

	/** Reads the stream to its end and closes it. */
	public static byte[] readAll(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}

	/** Copies everything from in to out; closes neither stream. */
	public static long transferTo(InputStream in, OutputStream out) throws IOException {
		return in.transferTo(out);
	}
}
