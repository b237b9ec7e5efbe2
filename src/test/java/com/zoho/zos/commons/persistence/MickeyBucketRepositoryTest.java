/*
 * Checks that adding a second bucket under a stored name fails as DUPLICATE_ENTRY, both directly
 * through BucketRepository.addLocal and through BucketService.addLocally. In the second case the
 * PersistenceException arrives as the cause of a StratusException. Each attempt uses a new bucket
 * id, and the guid is derived from it, so the name is the only value shared with the stored row.
 * After both failures, find must still return the first row, with id 71002.
 */
package com.zoho.zos.commons.persistence;

import com.zoho.stratus.util.Temporals;
import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.sdk.application.ComponentRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.*;

class MickeyBucketRepositoryTest {

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	/**
	 * The guid is built from the id, so different ids never collide on guid.
	 */
	private static ZOSBucket bucket(String name, long bucketId) {
		ZOSBucket bucket = new ZOSBucket();
		bucket.setBucketId(bucketId);
		bucket.setGuid("guid-" + bucketId);
		bucket.setName(name);
		bucket.setOwner(1L);
		bucket.setDataspaceId("1");
		bucket.setVersioned(true);
		bucket.setDefaultEncryptionEnabled(false);
		bucket.setCreatedAt(Temporals.currentTimestamp());
		bucket.setMaxPartitions(3);
		bucket.setActivePartitions(new ArrayList<>());
		return bucket;
	}

	@Test
	void sameNameTwiceIsADuplicateEntry() throws Exception {
		BucketRepository repository = ComponentRegistry.resolve(BucketRepository.class);
		repository.addLocal(bucket("rule-repo-twice", 71002));
		PersistenceException direct = assertThrows(PersistenceException.class, () -> repository.addLocal(bucket("rule-repo-twice", 71003)));
		assertEquals(PersistenceException.ErrorType.DUPLICATE_ENTRY, direct.getErrorType());

		// Through the transaction wrapper the service gets it as the cause.
		StratusException wrapped = assertThrows(StratusException.class,
				() -> ComponentRegistry.resolve(BucketService.class).addLocally(bucket("rule-repo-twice", 71004)));
		// The cast assumes the wrapper keeps the PersistenceException as the direct cause.
		assertEquals(PersistenceException.ErrorType.DUPLICATE_ENTRY, ((PersistenceException) wrapped.getCause()).getErrorType());
		// Neither failed insert may have replaced the first bucket's row.
		assertEquals(71002, repository.find("rule-repo-twice").getBucketId());
	}
}
