package com.zoho.dfs.commons.io;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Stand-in for the file-system commons' MD5-computing input stream: the MD5 of the bytes read so
 * far, as lowercase hex.
 */
public class Md5InputStream extends DigestInputStream {

	public Md5InputStream(InputStream in) {
		super(in, md5());
	}

	static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Digest of what has passed so far; the running digest is left untouched. */
	static String hex(MessageDigest digest) {
		try {
			return HexFormat.of().formatHex(((MessageDigest) digest.clone()).digest());
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String hexDigest() {
		return hex(getMessageDigest());
	}
}
