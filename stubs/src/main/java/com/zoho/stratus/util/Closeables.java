package com.zoho.stratus.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the storage platform's quiet-close helper.
 */
public final class Closeables {

	private static final Logger LOG = Logger.getLogger(Closeables.class.getName());

	private Closeables() {
	}

	/** Closes the resource if not null; an IOException is logged and swallowed. */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			LOG.log(Level.FINE, "IOException while closing", e);
		}
	}
}
