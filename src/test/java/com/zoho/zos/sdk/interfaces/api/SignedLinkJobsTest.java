package com.zoho.zos.sdk.interfaces.api;

import com.zoho.stratus.bridge.SignatureUtils;
import com.zoho.stratus.bridge.SignerV1;
import com.zoho.stratus.bridge.SignerV2;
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

	private static ZOSBucket bucket;
	private static String service;
	private static String secret;

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "zip-signed"));
		bucket = StratusClientAPI.headBucket("zip-signed");
		ConfigurationService conf = ComponentRegistry.resolve(ConfigurationService.class);
		service = conf.getServiceName();
		secret = conf.getClientSecretKey();
	}

	private static LinkedHashMap<String, String> details() {
		LinkedHashMap<String, String> details = new LinkedHashMap<>();
		details.put("x-user", "42");
		details.put("x-purpose", "share");
		return details;
	}

	@Test
	void signObjectAndBucket() throws Exception {
		String objectSignature = StratusClientAPI.signObject(bucket, "a/b.txt");
		assertTrue(SignatureUtils.verify(service, "zip-signed/a/b.txt", secret, objectSignature));
		assertFalse(SignatureUtils.verify(service, "zip-signed/a/c.txt", secret, objectSignature));
		assertTrue(SignatureUtils.verify(service, "zip-signed", secret, StratusClientAPI.signBucket(bucket)));
	}

	@Test
	void signVersion1AndVersion2Links() throws Exception {
		String v1 = StratusClientAPI.signObjectForVersion1(bucket, 3600, details());
		assertTrue(new SignerV1("zip-signed", 0, 0, details()).verify(v1, service, secret));
		LinkedHashMap<String, String> changed = details();
		changed.put("x-user", "43");
		assertFalse(new SignerV1("zip-signed", 0, 0, changed).verify(v1, service, secret));

		String v2 = StratusClientAPI.signObjectForVersion2(bucket, "docs/report.pdf", 3600, details());
		assertTrue(new SignerV2("zip-signed", "docs/report.pdf", 0, 0, details()).verify(v2, service, secret));
		assertFalse(new SignerV2("zip-signed", "docs/other.pdf", 0, 0, details()).verify(v2, service, secret));
	}

	@Test
	void signZipDownloadLinkCoversThePayload() throws Exception {
		JSONObject payload = new JSONObject().put("zipName", "bundle");
		String signature = StratusClientAPI.signObjectsForZipDownload(bucket, 600, details(), payload);
		assertTrue(new SignerV1("zip-signed", 0, 0, details(), "{\"zipName\":\"bundle\"}").verify(signature, service, secret));
		assertFalse(new SignerV1("zip-signed", 0, 0, details(), "{\"zipName\":\"other\"}").verify(signature, service, secret));
	}

	@Test
	void durationPastConfiguredDaysIsRefused() throws Exception {
		int days = ComponentRegistry.resolve(ConfigurationService.class).getPreSignedUrlMaxExpiryDays();
		int limit = days * 86400;
		assertNotNull(StratusClientAPI.signObjectForVersion1(bucket, limit - 60, details()));
		for (Executable call : new Executable[] {
				() -> StratusClientAPI.signObjectForVersion1(bucket, limit + 60, details()),
				() -> StratusClientAPI.signObjectForVersion2(bucket, "k", limit + 60, details()),
				() -> StratusClientAPI.signObjectsForZipDownload(bucket, limit + 60, details(), new JSONObject()) }) {
			assertEquals(ZOSException.ErrorCode.INVALID_PARAMS, assertThrows(ZOSException.class, call).getErrorCode());
		}
	}
}
