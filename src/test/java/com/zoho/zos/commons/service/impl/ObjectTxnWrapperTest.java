/*
 * Checks that ObjectService.add writes a list of object rows all or nothing. The bucket helper
 * stores a real bucket through BucketService.addLocally. The object helper builds unsaved objects
 * with ids from generateId. A list of 1001 objects, whose last entry repeats the first id, must
 * fail with DUPLICATE_ENTRY as the cause of a StratusException. Afterwards k0 must not be found
 * and the bucket must count no objects, so even the rows written before the failure are gone.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.stratus.util.Temporals;
import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.sdk.application.ComponentRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Object rows through the transaction wrappers, as the services call them. */
class ObjectTxnWrapperTest {

	/**
	 * Resolved once in start, after TestHost.start has run, and shared by the helpers and the
	 * test.
	 */
	private static ObjectService objects;

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
		objects = ComponentRegistry.resolve(ObjectService.class);
	}

	private static ZOSBucket bucket(String name, long bucketId) throws Exception {
		ZOSBucket bucket = new ZOSBucket();
		bucket.setBucketId(bucketId);
		bucket.setGuid("guid-" + bucketId);
		bucket.setName(name);
		bucket.setOwner(1L);
		bucket.setDataspaceId("1");
		bucket.setCreatedAt(Temporals.currentTimestamp());
		bucket.setMaxPartitions(1);
		bucket.setActivePartitions(new ArrayList<>());
		return ComponentRegistry.resolve(BucketService.class).addLocally(bucket);
	}

	private static ZOSObject object(ZOSBucket bucket, String key) throws Exception {
		ZOSObject object = new ZOSObject();
		// Each object gets a fresh id from the service, so only an id set by hand can repeat.
		object.setId(objects.generateId());
		object.setBucket(bucket);
		object.setKey(key);
		object.setBlockId("block-" + key);
		object.setUploadedBy("1");
		object.setContentLength(5);
		object.setCreatedAt(Temporals.currentTimestamp());
		object.setUploadedAt(System.currentTimeMillis());
		return object;
	}

	@Test
	void failingBatchAddLeavesNoRowWritten() throws Exception {
		ZOSBucket bucket = bucket("rule-txn", 71011);
		// The repository writes 1000 rows per batch; the 1001st repeats the first id.
		List<ZOSObject> batch = new ArrayList<>();
		for (int i = 0; i < 1000; i++) {
			batch.add(object(bucket, "k" + i));
		}
		ZOSObject repeat = object(bucket, "k-repeat");
		// Giving the last entry the first entry's id makes the insert fail only after the first
		// 1000 rows have been sent.
		repeat.setId(batch.get(0).getId());
		batch.add(repeat);

		StratusException failure = assertThrows(StratusException.class, () -> objects.add(batch));
		assertEquals(PersistenceException.ErrorType.DUPLICATE_ENTRY, ((PersistenceException) failure.getCause()).getErrorType());
		// k0 was in the first batch, so its absence shows that the whole call was rolled back, not
		// just the failing batch.
		assertNull(objects.find(bucket, "k0", null));
		// A count of zero shows that no row of either batch is left in the bucket.
		assertEquals(0, ComponentRegistry.resolve(BucketService.class).findCountOfAllObjects(bucket, null));
	}
}
