package com.zoho.stratus.util;

import java.util.Base64;

/**
 * Stand-in for the storage platform's base unique-id generator: subclasses give the next id as
 * text, the next native id, and how a native id is encoded with a Base64 encoder.
 */
public abstract class AbstractUIDGenerator implements UIDGenerator {

	protected abstract String next();

	protected abstract Object nextNativeUID();

	protected abstract String encodeUID(Base64.Encoder encoder, Object uid);

	@Override
	public String nextUID() {
		return next();
	}

	@Override
	public String nextUIDBase64() {
		return encodeUID(Base64.getEncoder(), nextNativeUID());
	}

	/** URL-safe alphabet, without padding. */
	@Override
	public String nextUIDUrlSafeBase64() {
		return encodeUID(Base64.getUrlEncoder().withoutPadding(), nextNativeUID());
	}
}
