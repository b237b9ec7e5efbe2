package com.zoho.dfs.commons.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the file-system commons' gzip stream that reports its compressed size: gzip over a
 * byte counter on the raw stream, so the count is the compressed bytes written (complete after
 * close).
 */
public class CountingGZIPOutputStream extends GZIPOutputStream {

	private final CountingOutputStream counter;

	private CountingGZIPOutputStream(CountingOutputStream counter) throws IOException {
		super(counter);
		this.counter = counter;
	}

	public static CountingGZIPOutputStream from(OutputStream raw) throws IOException {
		return new CountingGZIPOutputStream(new CountingOutputStream(raw));
	}

	public long compressedBytesCount() {
		return counter.count();
	}
}
