/*
 * Checks the rules applied between StratusClientAPI and the storage services: refused bucket names
 * and object keys, literal prefix matching, and what a listing continuation token carries from its
 * first page. The test host is started once, and start seeds one shared bucket with nine keys, so
 * every test reads the same fixed set. page builds two-key requests, so a prefix holding three
 * keys always spans two pages. The only test that adds a key writes under late/, which no other
 * test reads.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.object.ListObjectsParams;
import com.zoho.zos.commons.entity.object.ListObjectsSummary;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Rules ClientStorageService applies on the way to the services: names, keys, prefixes, continuation tokens. */
class ClientStorageRulesTest {

	/**
	 * Shared by every test; the second bucket, BUCKET + "-other", exists only so a token can be
	 * replayed against a different bucket.
	 */
	private static final String BUCKET = "rule-pages";

	@BeforeAll
	static void start() throws Exception {
		// The host must be running before any StratusClientAPI call, including the bucket creation
		// that follows.
		TestHost.start();
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", BUCKET));
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", BUCKET + "-other"));
		for (String key : new String[] { "docs/1", "docs/2", "misc/1", "docs/3", "late/1", "late/2", "late/3", "star*/1", "starX/1" }) {
			write(key);
		}
	}

	private static void write(String key) throws Exception {
		// Each object's content is its own key's bytes, and try-with-resources closes the data
		// stream once they are written.
		ZOSObject object = StratusClientAPI.createObject(new JSONObject().put("bucketName", BUCKET).put("key", key));
		try (OutputStream out = object.getObjectData()) {
			out.write(key.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Two keys per page: prefix "late/" with late/1, late/2 and late/3 gives a first page of two
	 * keys plus a token, then a second page of one key.
	 */
	private static ListObjectsParams.Builder page(String prefix) {
		return ListObjectsParams.builder().withBucketName(BUCKET).withPrefix(prefix).setNumberOfKeys(2);
	}

	private static List<String> keys(List<ZOSObject> objects) {
		List<String> keys = new ArrayList<>();
		objects.forEach(o -> keys.add(o.getKey()));
		return keys;
	}

	/**
	 * Fails the test unless the call throws ZOSException, and then returns that exception's code
	 * for comparison.
	 */
	private static ZOSException.ErrorCodeType code(Executable call) {
		return assertThrows(ZOSException.class, call).getErrorCode();
	}

	@Test
	void invalidBucketNameIsRefusedBeforeAnythingIsCreated() throws Exception {
		// Which names the validator refuses is ZOSBucketNameValidationHandlerTest's part; here, the code it maps to.
		assertEquals(ZOSException.ErrorCode.INVALID_BUCKET_NAME,
				code(() -> StratusClientAPI.createBucket(new JSONObject().put("bucketName", "rule_under"))));
		// A head call on the refused name answers BUCKET_NOT_FOUND, which shows the refusal left
		// no bucket behind.
		assertEquals(ZOSException.ErrorCode.BUCKET_NOT_FOUND, code(() -> StratusClientAPI.headBucket("rule_under")));
	}

	@Test
	void invalidOrOverlongKeyIsRefusedAndNothingIsListed() throws Exception {
		// A refused character (ZOSObjectKeyNameValidatorTest has the set) and the length limit, checked apart.
		for (String key : new String[] { "bad<key", "k".repeat(256) }) {
			// The key is passed as the assertion message, so a failure names which of the two
			// inputs was accepted.
			assertEquals(ZOSException.ErrorCode.INVALID_KEY,
					code(() -> StratusClientAPI.createObject(new JSONObject().put("bucketName", BUCKET).put("key", key))), key);
		}
		// The listing answers null when no row matches.
		assertNull(StratusClientAPI.listObjects(BUCKET, new JSONObject().put("prefix", "bad")));
		// The 256-character key was not stored, so prefix "kkk" matches nothing and the listing
		// answers null rather than an empty list.
		assertNull(StratusClientAPI.listObjects(BUCKET, new JSONObject().put("prefix", "kkk")));
	}

	@Test
	void prefixMatchesPatternCharactersLiterally() throws Exception {
		// The same literal match is asserted through both listing forms, the JSON one and the
		// ListObjectsParams one.
		assertEquals(List.of("star*/1"), keys(StratusClientAPI.listObjects(BUCKET, new JSONObject().put("prefix", "star*"))));
		assertEquals(List.of("star*/1"), keys(StratusClientAPI.listObjects(page("star*").build()).getObjectList()));
	}

	@Test
	void tokenKeepsTheFirstPageTimeCutoff() throws Exception {
		ListObjectsSummary first = StratusClientAPI.listObjects(page("late/").build());
		assertEquals(List.of("late/1", "late/2"), keys(first.getObjectList()));
		// The 5 ms pause gives late/4 a later time than the first page's cutoff; because the token
		// keeps that cutoff, the second page returns only late/3 and no further token.
		Thread.sleep(5);
		write("late/4");
		ListObjectsSummary second = StratusClientAPI.listObjects(page("late/").withContinuationToken(first.getContinuationToken()).build());
		assertEquals(List.of("late/3"), keys(second.getObjectList()));
		assertNull(second.getContinuationToken());
	}

	@Test
	void tokenRefusesChangedCriteriaAndAnotherBucket() throws Exception {
		// "docs/" holds three keys, so a two-key page always yields a token.
		String token = StratusClientAPI.listObjects(page("docs/").build()).getContinuationToken();
		assertNotNull(token);
		// Each following call changes one criterion against the same token, and each mismatch has
		// its own error code.
		assertEquals(ZOSException.ErrorCode.INVALID_PREFIX_IN_CONTINUATION_TOKEN,
				code(() -> StratusClientAPI.listObjects(page("misc/").withContinuationToken(token).build())));
		assertEquals(ZOSException.ErrorCode.INVALID_SORT_CRITERIA_IN_CONTINUATION_TOKEN,
				code(() -> StratusClientAPI.listObjects(page("docs/").withSortBy(SortCriterion.key).withContinuationToken(token).build())));
		assertEquals(ZOSException.ErrorCode.INVALID_SORT_ORDER_IN_CONTINUATION_TOKEN,
				code(() -> StratusClientAPI.listObjects(page("docs/").isAscendingSort(false).withContinuationToken(token).build())));
		assertEquals(ZOSException.ErrorCode.INVALID_TIME_RANGE_IN_CONTINUATION_TOKEN,
				code(() -> StratusClientAPI.listObjects(page("docs/").setBeforeEpochMilli(1L).withContinuationToken(token).build())));
		assertEquals(ZOSException.ErrorCode.RETRIEVE_METADATA_CRITERIA_MISMATCH,
				code(() -> StratusClientAPI.listObjects(page("docs/").setRetrieveMetadata(true).withContinuationToken(token).build())));
		// Replaying the token against the other bucket is only required to throw; no particular
		// code is asserted.
		assertThrows(ZOSException.class, () -> StratusClientAPI.listObjects(page("docs/").withBucketName(BUCKET + "-other").withContinuationToken(token).build()));
	}
}
