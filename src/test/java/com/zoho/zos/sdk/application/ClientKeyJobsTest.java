/*
 * Runs client authentication with the secret-key setting overridden to a wrong value, an empty
 * value and the configured value. The first two must throw StratusClientInitializationException,
 * and the configured value must pass.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.TestHost;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.exception.StratusClientInitializationException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The client's first call authenticates its secret key with the storage server (ClientStorageService's constructor
 * calls StratusClient.doAuthenticateStratusClient once); the same call is run here with the key setting overridden.
 */
class ClientKeyJobsTest {

	private static final String KEY_SETTING = "stratus.client.secret.key";

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	private static void authenticateWithKey(String key) {
		// setProperty returns the previous value, which the finally block restores, or clears if
		// there was none, so other tests keep the real key.
		String before = System.setProperty(KEY_SETTING, key);
		try {
			StratusClient.instance().doAuthenticateStratusClient(ComponentRegistry.resolve(ConfigurationService.class));
		} finally {
			if (before == null) {
				System.clearProperty(KEY_SETTING);
			} else {
				System.setProperty(KEY_SETTING, before);
			}
		}
	}

	@Test
	void wrongOrMissingSecretKeyIsRefused() {
		assertThrows(StratusClientInitializationException.class, () -> authenticateWithKey("not-the-client-secret"));
		assertThrows(StratusClientInitializationException.class, () -> authenticateWithKey(""));
		// getClientSecretKey runs before the override is set, so it reads the setting as restored
		// after the previous calls.
		assertDoesNotThrow(() -> authenticateWithKey(ComponentRegistry.resolve(ConfigurationService.class).getClientSecretKey()));
	}
}
