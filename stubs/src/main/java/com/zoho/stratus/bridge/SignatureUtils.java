package com.zoho.stratus.bridge;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the storage-server protocol's signing of requests with the client's secret key:
 * HMAC-SHA256 (Base64url) of the service name and the content. It also holds the pre-signed
 * form SignerV1 and SignerV2 use: "version.signedAtMillis.expirySeconds.mac", whose mac covers
 * the version, service, bucket, object key, time, expiry, headers in order and payload.
 */
public final class SignatureUtils {

	private SignatureUtils() {
	}

	public static String sign(String serviceName, String content, String secretKey) throws SignatureException {
		return mac(secretKey, serviceName + "\n" + content);
	}

	static String presign(String version, String serviceName, String secretKey, String bucket, String objectKey, long signedAt,
			int expirySeconds, Map<String, String> headers, String payload) throws SignatureException {
		String mac = mac(secretKey, canonical(version, serviceName, bucket, objectKey, signedAt, expirySeconds, headers, payload));
		return version + "." + signedAt + "." + expirySeconds + "." + mac;
	}

	private static String canonical(String version, String serviceName, String bucket, String objectKey, long signedAt,
			int expirySeconds, Map<String, String> headers, String payload) {
		StringBuilder text = new StringBuilder().append(version).append('\n').append(serviceName).append('\n').append(bucket)
				.append('\n').append(objectKey == null ? "" : objectKey).append('\n').append(signedAt).append('\n')
				.append(expirySeconds).append('\n');
		if (headers != null) {
			headers.forEach((name, value) -> text.append(name).append(':').append(value).append('\n'));
		}
		return text.append('\n').append(payload == null ? "" : payload).toString();
	}

	private static String mac(String secretKey, String text) throws SignatureException {
		if (secretKey == null || secretKey.isEmpty()) {
			throw new SignatureException("No secret key to sign with");
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new SignatureException("Unable to sign", e);
		}
	}
}
