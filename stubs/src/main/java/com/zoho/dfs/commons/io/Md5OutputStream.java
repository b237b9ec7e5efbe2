package com.zoho.dfs.commons.io;

import java.io.OutputStream;
import java.security.DigestOutputStream;

/**
 * Stand-in for the file-system commons' MD5-computing output stream: the MD5 of the bytes written
 * so far, as lowercase hex; close() closes the wrapped stream.
 */
public class Md5OutputStream extends DigestOutputStream {

	public Md5OutputStream(OutputStream out) {
		super(out, Md5InputStream.md5());
	}

	public String hexDigest() {
		return Md5InputStream.hex(getMessageDigest());
	}
}
