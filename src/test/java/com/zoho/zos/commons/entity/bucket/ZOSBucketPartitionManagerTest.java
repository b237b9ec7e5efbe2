/*
 * Checks that reviseBucketPartitionInCurrentSchema sets a bucket's active partitions from its
 * MAX_PARTITIONS column, which the test writes straight to the database between runs. A new bucket
 * holding one object shows [1]. Raising the maximum to 3 adds partitions up to 3, giving [1, 2,
 * 3]. Lowering it to 2 keeps the two highest numbers, giving [2, 3], so the lowest partition is
 * the one dropped.
 */
package com.zoho.zos.commons.entity.bucket;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.zos.TestHost;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ZOSBucketPartitionManagerTest {

	private static final String BUCKET = "bg-partitions";

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	@Test
	void revisesActivePartitionsToEachBucketsMaximum() throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", BUCKET));
		try (OutputStream out = StratusClientAPI.createObject(new JSONObject().put("bucketName", BUCKET).put("key", "a.txt")).getObjectData()) {
			out.write("a".getBytes());
		}
		assertEquals(List.of(1), StratusClientAPI.headBucket(BUCKET).getActivePartitions());

		setMaxPartitions(3);
		new ZOSBucketPartitionManager().reviseBucketPartitionInCurrentSchema();
		assertEquals(List.of(1, 2, 3), StratusClientAPI.headBucket(BUCKET).getActivePartitions());

		setMaxPartitions(2);
		new ZOSBucketPartitionManager().reviseBucketPartitionInCurrentSchema();
		// Worked case: the list was [1, 2, 3] and the maximum is now 2, so partition 1 goes and
		// the newest two stay.
		assertEquals(List.of(2, 3), StratusClientAPI.headBucket(BUCKET).getActivePartitions());
	}

	/**
	 * Writes the limit directly, without the service layer, so only the partition manager reacts
	 * to the change.
	 */
	private static void setMaxPartitions(long max) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection();
		     PreparedStatement s = c.prepareStatement("UPDATE ZOSBuckets SET MAX_PARTITIONS = ? WHERE BUCKET_NAME = ? AND DELETED_AT = 0")) {
			s.setLong(1, max);
			s.setString(2, BUCKET);
			// Exactly one row must change, so a wrong name or several live rows fail here rather
			// than later.
			assertEquals(1, s.executeUpdate());
		}
	}
}
