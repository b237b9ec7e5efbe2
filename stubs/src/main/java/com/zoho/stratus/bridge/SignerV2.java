package com.zoho.stratus.bridge;

import java.util.LinkedHashMap;

/**
 * Stand-in for the storage-server protocol's object pre-signer: signs a bucket, an object key, a
 * time, an expiry and headers in their insertion order, in the pre-signed form of SignatureUtils.
 */
public class SignerV2 {

	private static final String VERSION = "v2";

	private final String bucket;
	private final String objectKey;
	private final long signedAt;
	private final int expirySeconds;
	private final LinkedHashMap<String, String> headers;

	public SignerV2(String bucket, String objectKey, long signedAt, int expirySeconds, LinkedHashMap<String, String> headers) {
		this.bucket = bucket;
		this.objectKey = objectKey;
		this.signedAt = signedAt;
		this.expirySeconds = expirySeconds;
		this.headers = headers;
	}

	public String doSign(String serviceName, String secretKey) throws SignatureException {
		return SignatureUtils.presign(VERSION, serviceName, secretKey, bucket, objectKey, signedAt, expirySeconds, headers, null);
	}
}
