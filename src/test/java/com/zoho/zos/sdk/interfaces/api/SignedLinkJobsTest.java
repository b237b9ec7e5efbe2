/*
 * Checks that the signing calls of the client API give different strings whenever their inputs
 * differ. It also checks that they refuse durations beyond the configured maximum number of days.
 * One bucket is created and read back with headBucket before all tests and shared through a static
 * field. details() builds a fresh insertion-ordered map for every call, so repeated calls pass
 * equal inputs.
 */
package com.zoho.zos.sdk.interfaces.api;

import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.exception.ZOSException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.LinkedHashMap;

import static org.junit.jupiter.api.Assertions.*;

class SignedLinkJobsTest {

	/**
	 * Set once in start(); every test signs against this one bucket.
	 */
	private static ZOSBucket bucket;

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "zip-signed"));
		bucket = StratusClientAPI.headBucket("zip-signed");
	}

	private static LinkedHashMap<String, String> details() {
		LinkedHashMap<String, String> details = new LinkedHashMap<>();
		details.put("x-user", "42");
		details.put("x-purpose", "share");
		return details;
	}

	/**
	 * Splitting a version 1 link on dots, the third segment, index 2, holds the expiry seconds
	 * exactly as given, "3600". Changing only the key, the expiry or the zipName changes the
	 * result.
	 */
	@Test
	void linksFollowTheirInputAndCarryTheExpiry() throws Exception {
		String object = StratusClientAPI.signObject(bucket, "a/b.txt");
		assertNotEquals(object, StratusClientAPI.signObject(bucket, "a/c.txt"));
		assertNotEquals(object, StratusClientAPI.signBucket(bucket));
		String v1 = StratusClientAPI.signObjectForVersion1(bucket, 3600, details());
		assertEquals("3600", v1.split("\\.")[2]);
		assertNotEquals(v1, StratusClientAPI.signObjectForVersion1(bucket, 600, details()));
		String v2 = StratusClientAPI.signObjectForVersion2(bucket, "docs/report.pdf", 3600, details());
		assertNotEquals(v2, StratusClientAPI.signObjectForVersion2(bucket, "docs/other.pdf", 3600, details()));
		String zip = StratusClientAPI.signObjectsForZipDownload(bucket, 600, details(), new JSONObject().put("zipName", "bundle"));
		assertNotEquals(zip, StratusClientAPI.signObjectsForZipDownload(bucket, 600, details(), new JSONObject().put("zipName", "other")));
	}

	@Test
	void durationUpToTheConfiguredDaysPassesAndPastItIsRefused() throws Exception {
		// limit is the configured day count in seconds: a configured 7 days would give 604800.
		int days = ComponentRegistry.resolve(ConfigurationService.class).getPreSignedUrlMaxExpiryDays();
		int limit = days * 86400;
		// Exactly the limit is accepted, while one second more is refused with INVALID_PARAMS by
		// all three signing forms.
		assertNotNull(StratusClientAPI.signObjectForVersion1(bucket, limit, details()));
		for (Executable call : new Executable[] {
				() -> StratusClientAPI.signObjectForVersion1(bucket, limit + 1, details()),
				() -> StratusClientAPI.signObjectForVersion2(bucket, "k", limit + 1, details()),
				() -> StratusClientAPI.signObjectsForZipDownload(bucket, limit + 1, details(), new JSONObject()) }) {
			assertEquals(ZOSException.ErrorCode.INVALID_PARAMS, assertThrows(ZOSException.class, call).getErrorCode());
		}
	}
}
