package com.adventnet.iam.security;

import com.zoho.conf.Configuration;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the identity service's inter-service signing. A signature is
 * "text:millis:HMAC-SHA256(key, text:millis)" (Base64url), keyed by the setting
 * {@code iam.signing.key}; sign() signs this service's name (setting {@code iam.service.name}).
 */
public class SecurityUtil {

	private static final Logger LOG = Logger.getLogger(SecurityUtil.class.getName());

	private SecurityUtil() {
	}

	/**
	 * The signing key comes from the settings, so the host's security files are optional here:
	 * missing ones are only logged.
	 */
	public static void initSecurityConfiguration(String[] files) throws Exception {
		for (String file : files) {
			if (!Files.isRegularFile(Paths.get(file))) {
				LOG.info(() -> "Security file " + file + " not present; signing uses the setting iam.signing.key");
			}
		}
	}

	public static String sign() throws Exception {
		return signText(Configuration.getString("iam.service.name", ""));
	}

	/**
	 * Signs the text with the current time.
	 */
	public static String signText(String text) throws Exception {
		String key = Configuration.getString("iam.signing.key");
		if (key == null || key.isEmpty()) {
			throw new IllegalStateException("Setting iam.signing.key is not set");
		}
		String signed = text + ":" + System.currentTimeMillis();
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return signed + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
	}
}
