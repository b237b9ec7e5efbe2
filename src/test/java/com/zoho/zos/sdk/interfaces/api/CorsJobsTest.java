/*
 * Checks CORS configuration at two levels through StratusClientAPI: per bucket, and common to a
 * dataspace, each with put, update, get and delete. Get returns an Optional that is empty when
 * nothing is stored; updating before any put, or deleting twice, is refused with a specific error
 * code. rule builds a rule with one origin, one method, the header x-custom and a max age. The
 * common configuration is keyed by the fixed DATASPACE id, so the common test expects nothing to
 * be stored there when it starts.
 */
package com.zoho.zos.sdk.interfaces.api;

import com.zoho.zos.TestHost;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.pojo.cors.CORSConfiguration;
import com.zoho.zos.sdk.application.pojo.cors.CorsRule;
import com.zoho.zos.sdk.application.request.CreateBucketCorsParams;
import com.zoho.zos.sdk.application.request.DeleteBucketCorsParams;
import com.zoho.zos.sdk.application.request.DeleteCommonCorsParams;
import com.zoho.zos.sdk.application.request.GetBucketCorsParams;
import com.zoho.zos.sdk.application.request.GetCommonCorsParams;
import com.zoho.zos.sdk.application.request.PutCommonCorsParams;
import com.zoho.zos.sdk.application.request.UpdateBucketCorsParams;
import com.zoho.zos.sdk.application.request.UpdateCommonCorsParams;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class CorsJobsTest {

	private static final String DATASPACE = "cors-dataspace";

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	private static CorsRule rule(String origin, String method, int maxAge) {
		return CorsRule.builder().allowedOrigin(origin).allowedMethod(method).allowedHeader("x-custom").maxAgeSeconds(maxAge).build();
	}

	private static ZOSException.ErrorCode code(Executable call) {
		return (ZOSException.ErrorCode) assertThrows(ZOSException.class, call).getErrorCode();
	}

	private static Optional<CORSConfiguration> bucketCors(String bucket) throws Exception {
		return StratusClientAPI.getBucketCors(GetBucketCorsParams.builder().bucketName(bucket).build());
	}

	private static Optional<CORSConfiguration> commonCors() throws Exception {
		return StratusClientAPI.getCommonCors(GetCommonCorsParams.builder().dataspaceId(DATASPACE).build());
	}

	@Test
	void bucketCorsPutUpdateGetDelete() throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "cors-bucket"));
		assertTrue(bucketCors("cors-bucket").isEmpty());
		// An update before any put is refused with UPDATE_CORS_ERROR instead of creating a
		// configuration.
		assertEquals(ZOSException.ErrorCode.UPDATE_CORS_ERROR, code(() -> StratusClientAPI.updateBucketCors(
				UpdateBucketCorsParams.builder().bucketName("cors-bucket").addRules(rule("https://a.example", "GET", 60)).build())));

		StratusClientAPI.putBucketCors(CreateBucketCorsParams.builder().bucketName("cors-bucket").addRule(rule("https://a.example", "GET", 60)).build());
		CorsRule saved = bucketCors("cors-bucket").orElseThrow().corsRules().get(0);
		assertEquals(Set.of("https://a.example"), saved.allowedOrigins());
		assertEquals(Set.of("GET"), saved.allowedMethods());
		assertEquals(60, saved.maxAgeSeconds());

		// The update replaces the stored rules, so two rules follow, the first being the first one
		// added.
		StratusClientAPI.updateBucketCors(UpdateBucketCorsParams.builder().bucketName("cors-bucket")
				.addRules(rule("https://b.example", "PUT", 120)).addRules(rule("https://c.example", "GET", 30)).build());
		CORSConfiguration updated = bucketCors("cors-bucket").orElseThrow();
		assertEquals(2, updated.corsRules().size());
		assertEquals(Set.of("https://b.example"), updated.corsRules().get(0).allowedOrigins());

		StratusClientAPI.deleteBucketCors(DeleteBucketCorsParams.builder().bucketName("cors-bucket").build());
		assertTrue(bucketCors("cors-bucket").isEmpty());
		// A second delete finds nothing and is refused with DELETE_CORS_ERROR.
		assertEquals(ZOSException.ErrorCode.DELETE_CORS_ERROR,
				code(() -> StratusClientAPI.deleteBucketCors(DeleteBucketCorsParams.builder().bucketName("cors-bucket").build())));
		// An unknown bucket is refused with BUCKET_NOT_FOUND rather than answered with an empty
		// Optional.
		assertEquals(ZOSException.ErrorCode.BUCKET_NOT_FOUND, code(() -> bucketCors("cors-none")));
	}

	@Test
	void commonCorsPutUpdateGetDelete() throws Exception {
		assertTrue(commonCors().isEmpty());
		StratusClientAPI.putCommonCors(PutCommonCorsParams.builder().dataspaceId(DATASPACE).addRule(rule("https://a.example", "GET", 60)).build());
		assertEquals(Set.of("https://a.example"), commonCors().orElseThrow().corsRules().get(0).allowedOrigins());

		// The update replaces the a.example rule, so the first rule now carries the new origin,
		// method and max age.
		StratusClientAPI.updateCommonCors(UpdateCommonCorsParams.builder().dataspaceId(DATASPACE).addRules(rule("https://b.example", "POST", 90)).build());
		CorsRule updated = commonCors().orElseThrow().corsRules().get(0);
		assertEquals(Set.of("https://b.example"), updated.allowedOrigins());
		assertEquals(Set.of("POST"), updated.allowedMethods());
		assertEquals(90, updated.maxAgeSeconds());

		StratusClientAPI.deleteCommonCors(DeleteCommonCorsParams.builder().dataspaceId(DATASPACE).build());
		assertTrue(commonCors().isEmpty());
		// A second common delete is refused with its own code, DELETE_COMMON_CORS_ERROR.
		assertEquals(ZOSException.ErrorCode.DELETE_COMMON_CORS_ERROR,
				code(() -> StratusClientAPI.deleteCommonCors(DeleteCommonCorsParams.builder().dataspaceId(DATASPACE).build())));
	}
}
