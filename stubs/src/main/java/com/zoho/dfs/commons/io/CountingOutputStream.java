package com.zoho.dfs.commons.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the file-system commons' byte-counting output stream: counts the bytes written
 * through it to the wrapped stream.
 */
public class CountingOutputStream extends FilterOutputStream {

	private long count;

	public CountingOutputStream(OutputStream out) {
		super(out);
	}

	public long count() {
		return count;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		count++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		count += len;
	}
}
