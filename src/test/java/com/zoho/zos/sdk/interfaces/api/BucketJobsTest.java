/*
 * Drives the bucket lifecycle through StratusClientAPI against the test host: create and name
 * conflict, head and metrics, trash delete versus instant delete, versioning, default encryption,
 * and partition count. Each test uses its own bucket names, so they share one host without
 * depending on their order. code extracts the error code from the expected ZOSException, and
 * writeObject stores content through the stream of a newly created object, closed by
 * try-with-resources.
 */
package com.zoho.zos.sdk.interfaces.api;

import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.bucket.BucketEntities;
import com.zoho.zos.commons.entity.bucket.BucketMetrics;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.request.GetBucketMetricsParams;
import com.zoho.zos.sdk.application.request.UpdateBucketPartitionParams;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class BucketJobsTest {

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	private static void create(String name) throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", name));
	}

	private static boolean listed(List<ZOSBucket> buckets, String name) {
		return buckets.stream().anyMatch(b -> b.getName().equals(name));
	}

	/**
	 * getErrorCode returns ErrorCodeType; the cast to ErrorCode throws ClassCastException if
	 * another kind of code comes back.
	 */
	private static ZOSException.ErrorCode code(Executable call) {
		return (ZOSException.ErrorCode) assertThrows(ZOSException.class, call).getErrorCode();
	}

	private static void writeObject(String bucket, String key, byte[] content) throws Exception {
		ZOSObject object = StratusClientAPI.createObject(new JSONObject().put("bucketName", bucket).put("key", key));
		try (OutputStream out = object.getObjectData()) {
			out.write(content);
		}
	}

	@Test
	void createBucketSavesServerIdsAndRefusesTheSameName() throws Exception {
		create("bkt-photos");
		ZOSBucket bucket = StratusClientAPI.headBucket("bkt-photos");
		// The ids come from the server side: the test requires an id above 1000 and a non-null
		// guid.
		assertTrue(bucket.getBucketId() > 1000);
		assertNotNull(bucket.getGuid());
		assertTrue(listed(StratusClientAPI.listAllBuckets(), "bkt-photos"));
		// A second create with the same name is refused with BUCKET_NAME_CONFLICT.
		assertEquals(ZOSException.ErrorCode.BUCKET_NAME_CONFLICT, code(() -> create("bkt-photos")));
		// Made on the server but not saved here: the create fails and leaves no bucket.
		assertEquals(ZOSException.ErrorCode.PERSISTENCE_ERROR, code(() -> StratusClientAPI.createBucket(
				new JSONObject().put("bucketName", "bkt-unsaved").put("dataspaceId", "d".repeat(300)))));
		// The 300-character dataspaceId makes the save fail, and the head call confirms the failed
		// create left no bucket.
		assertEquals(ZOSException.ErrorCode.BUCKET_NOT_FOUND, code(() -> StratusClientAPI.headBucket("bkt-unsaved")));
	}

	@Test
	void headBucketGivesTheSavedSettingsAndMetricsCountObjects() throws Exception {
		// Each setting here differs from the default (default encryption starts enabled, as
		// disableAndEnableDefaultEncryption shows), so the head call proves the request's values
		// were stored.
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "bkt-look").put("versioned", true)
				.put("defaultEncryption", false).put("maxPartitions", 3));
		ZOSBucket bucket = StratusClientAPI.headBucket("bkt-look");
		assertEquals("bkt-look", bucket.getName());
		// The owner 1 and dataspace "1" are not in the request; they come from the host's
		// defaults.
		assertEquals(1L, bucket.getOwner());
		assertEquals("1", bucket.getDataspaceId());
		assertTrue(bucket.isVersioned());
		assertFalse(bucket.isDefaultEncryptionEnabled());
		assertEquals(3, bucket.getMaxPartitions());
		assertEquals(ZOSException.ErrorCode.BUCKET_NOT_FOUND, code(() -> StratusClientAPI.headBucket("bkt-none")));

		assertEquals(0, StratusClientAPI.getBucketMetrics("bkt-look").getObjectsCount());
		// Both objects get the same 700 bytes ("metrics" repeated 100 times).
		byte[] content = "metrics".repeat(100).getBytes(StandardCharsets.UTF_8);
		writeObject("bkt-look", "a/one.txt", content);
		writeObject("bkt-look", "b/two.txt", content);
		BucketMetrics all = StratusClientAPI.getBucketMetrics("bkt-look");
		assertEquals(2, all.getObjectsCount());
		assertTrue(all.getSize() > 0);
		// Prefix "a/" matches only a/one.txt; no containers were created, so that count is 0.
		BucketMetrics prefixed = StratusClientAPI.getBucketMetrics(GetBucketMetricsParams.Builder.builder()
				.setBucketName("bkt-look").setKeyPrefix("a/").setSelectedEntities(BucketEntities.ALL).build());
		assertEquals(1, prefixed.getObjectsCount());
		assertEquals(0, prefixed.getContainersCount());
	}

	@Test
	void deleteEmptyBucketMovesItToTrashAndFreesTheName() throws Exception {
		create("bkt-empty");
		create("bkt-empty-old");
		// The two delete forms, JSON and bare name, are checked to behave the same.
		StratusClientAPI.deleteBucket(new JSONObject().put("bucketName", "bkt-empty"));
		StratusClientAPI.deleteBucket("bkt-empty-old");
		// The trash listing is read once, after both deletes, and reused in the loop.
		List<ZOSBucket> trashed = StratusClientAPI.listTrashedBuckets();
		for (String name : new String[] {"bkt-empty", "bkt-empty-old"}) {
			assertFalse(listed(StratusClientAPI.listAllBuckets(), name));
			assertTrue(trashed.stream().anyMatch(b -> b.getName().equals(name) && b.getDeletedAt() > 0));
			assertEquals(ZOSException.ErrorCode.BUCKET_NOT_FOUND, code(() -> StratusClientAPI.headBucket(name)));
		}
		// After a move to trash the name is free, so a new bucket with it can be created.
		create("bkt-empty");
		assertTrue(listed(StratusClientAPI.listAllBuckets(), "bkt-empty"));
	}

	@Test
	void deleteNonEmptyBucketNeedsForce() throws Exception {
		create("bkt-full");
		writeObject("bkt-full", "k.txt", "x".getBytes(StandardCharsets.UTF_8));
		assertEquals(ZOSException.ErrorCode.BUCKET_NOT_EMPTY,
				code(() -> StratusClientAPI.deleteBucket(new JSONObject().put("bucketName", "bkt-full"))));
		// The instant delete also refuses a non-empty bucket; neither form removes objects without
		// force.
		assertEquals(ZOSException.ErrorCode.BUCKET_NOT_EMPTY, code(() -> StratusClientAPI.deleteBucketInstantly("bkt-full")));
		// With force the bucket and its object go to trash together.
		StratusClientAPI.deleteBucket(new JSONObject().put("bucketName", "bkt-full").put("force", true));
		assertFalse(listed(StratusClientAPI.listAllBuckets(), "bkt-full"));
		assertTrue(listed(StratusClientAPI.listTrashedBuckets(), "bkt-full"));
		create("bkt-full");
		// The re-created bucket starts at zero objects; nothing carries over from the trashed one.
		assertEquals(0, StratusClientAPI.getBucketMetrics("bkt-full").getObjectsCount());
	}

	@Test
	void deleteBucketInstantlyLeavesNoTrace() throws Exception {
		create("bkt-instant");
		// The instant delete skips trash, so the name appears in neither listing.
		StratusClientAPI.deleteBucketInstantly("bkt-instant");
		assertFalse(listed(StratusClientAPI.listAllBuckets(), "bkt-instant"));
		assertFalse(listed(StratusClientAPI.listTrashedBuckets(), "bkt-instant"));
		create("bkt-instant");
		assertTrue(listed(StratusClientAPI.listAllBuckets(), "bkt-instant"));
	}

	@Test
	void enableVersioning() throws Exception {
		create("bkt-versions");
		assertTrue(StratusClientAPI.enableVersioning("bkt-versions"));
		assertTrue(StratusClientAPI.headBucket("bkt-versions").isVersioned());
	}

	@Test
	void disableAndEnableDefaultEncryption() throws Exception {
		create("bkt-crypt");
		assertTrue(StratusClientAPI.headBucket("bkt-crypt").isDefaultEncryptionEnabled());
		assertTrue(StratusClientAPI.disableDefaultEncryption("bkt-crypt"));
		assertFalse(StratusClientAPI.headBucket("bkt-crypt").isDefaultEncryptionEnabled());
		// Disabling encryption that is already off is refused with BUCKET_ENCRYPTION_NOT_ENABLED
		// rather than treated as a no-op.
		assertEquals(ZOSException.ErrorCode.BUCKET_ENCRYPTION_NOT_ENABLED,
				code(() -> StratusClientAPI.disableDefaultEncryption("bkt-crypt")));
		assertTrue(StratusClientAPI.enableDefaultEncryption("bkt-crypt"));
		assertTrue(StratusClientAPI.headBucket("bkt-crypt").isDefaultEncryptionEnabled());
	}

	private static void partitions(String bucket, int count) throws Exception {
		// Sets the bucket's maximum partition count.
		StratusClientAPI.updateBucketPartitionCount(UpdateBucketPartitionParams.builder().setBucketName(bucket).setMaxPartition(count).build());
	}

	@Test
	void updatePartitionCountWithinOneToFifty() throws Exception {
		create("bkt-parts");
		partitions("bkt-parts", 5);
		ZOSBucket bucket = StratusClientAPI.headBucket("bkt-parts");
		assertEquals(5, bucket.getMaxPartitions());
		// A count of 5 makes partitions 1 to 5 active, in order.
		assertEquals(List.of(1, 2, 3, 4, 5), bucket.getActivePartitions());
		for (int count : new int[] {0, 51}) {
			assertEquals(ZOSException.ErrorCode.INVALID_PARAMS, code(() -> partitions("bkt-parts", count)));
		}
		assertEquals(5, StratusClientAPI.headBucket("bkt-parts").getMaxPartitions());

		// An object is stored before shrinking, so the shrink to 2 is checked on a bucket that
		// holds data.
		writeObject("bkt-parts", "k.txt", "x".getBytes(StandardCharsets.UTF_8));
		partitions("bkt-parts", 2);
		bucket = StratusClientAPI.headBucket("bkt-parts");
		assertEquals(2, bucket.getMaxPartitions());
		assertEquals(2, bucket.getActivePartitions().size());
	}
}
