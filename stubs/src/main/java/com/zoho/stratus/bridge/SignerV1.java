package com.zoho.stratus.bridge;

import java.util.LinkedHashMap;

/**
 * Stand-in for the storage-server protocol's bucket pre-signer: signs a bucket, a time, an expiry,
 * headers in their insertion order and an optional (minified JSON) payload, in the pre-signed
 * form of SignatureUtils.
 */
public class SignerV1 {

	private static final String VERSION = "v1";

	private final String bucket;
	private final long signedAt;
	private final int expirySeconds;
	private final LinkedHashMap<String, String> headers;
	private final String payload;

	public SignerV1(String bucket, long signedAt, int expirySeconds, LinkedHashMap<String, String> headers) {
		this(bucket, signedAt, expirySeconds, headers, null);
	}

	public SignerV1(String bucket, long signedAt, int expirySeconds, LinkedHashMap<String, String> headers, String payload) {
		this.bucket = bucket;
		this.signedAt = signedAt;
		this.expirySeconds = expirySeconds;
		this.headers = headers;
		this.payload = payload;
	}

	public String doSign(String serviceName, String secretKey) throws SignatureException {
		return SignatureUtils.presign(VERSION, serviceName, secretKey, bucket, null, signedAt, expirySeconds, headers, payload);
	}
}
