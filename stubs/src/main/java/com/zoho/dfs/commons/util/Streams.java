package com.zoho.dfs.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Stand-in for the file-system commons' stream helpers.
 */
public final class Streams {

	private Streams() {
	}

	/** Reads the rest of the stream as text in the given charset; the stream is left open. */
	public static String readText(InputStream in, Charset charset) throws IOException {
		return new String(in.readAllBytes(), charset);
	}
}
