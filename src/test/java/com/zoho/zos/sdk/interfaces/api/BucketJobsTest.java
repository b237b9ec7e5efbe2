package com.zoho.zos.sdk.interfaces.api;

import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.sdk.application.exception.ZOSException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BucketJobsTest {

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	@Test
	void createBucketSavesServerIdsAndRefusesTheSameName() throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "photos"));
		ZOSBucket bucket = StratusClientAPI.headBucket("photos");
		assertTrue(bucket.getBucketId() > 1000);
		assertNotNull(bucket.getGuid());
		assertTrue(StratusClientAPI.listAllBuckets().stream().anyMatch(b -> b.getName().equals("photos")));
		assertThrows(ZOSException.class, () -> StratusClientAPI.createBucket(new JSONObject().put("bucketName", "photos")));
	}
}
