/*
 * Checks that SoftDeleteExpiredObjects moves objects, containers and container elements whose TTL
 * has passed into trash, and does so only when enable.ttl.expiration.job is not false. The setup
 * gives TTLs to one object of two, to expired-box, and to expired-el in box. It then rewrites
 * those TTLs to a minute ago. The first run, with the setting false, must leave every count at 2.
 * The second run, with the setting cleared, must trash expired.txt, expired-box and both elements.
 * boxed-el has no TTL of its own and goes because its container does.
 */
package com.zoho.zos.commons.jobs;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.FutureTask;

import static org.junit.jupiter.api.Assertions.*;

class SoftDeleteExpiredObjectsTest {

	private static final String BUCKET = "bg-ttl";

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	@Test
	void trashesWhatIsPastItsTtlOnlyWhenEnabled() throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", BUCKET));
		long bucketId = StratusClientAPI.headBucket(BUCKET).getId();
		// Both objects start with ttl 3600; only expired.txt is rewritten below, so later.txt
		// stays unexpired.
		write(StratusClientAPI.createObject(new JSONObject().put("bucketName", BUCKET).put("key", "expired.txt").put("ttl", 3600)).getObjectData());
		write(StratusClientAPI.createObject(new JSONObject().put("bucketName", BUCKET).put("key", "later.txt").put("ttl", 3600)).getObjectData());
		StratusClientAPI.createContainer(new JSONObject().put("bucketName", BUCKET).put("containerName", "expired-box").put("ttl", 3600));
		StratusClientAPI.createContainer(new JSONObject().put("bucketName", BUCKET).put("containerName", "box"));
		ZOSElement element = StratusClientAPI.createElement(new JSONObject().put("bucketName", BUCKET).put("containerName", "box")
				.put("elementName", "expired-el").put("ttl", 3600));
		write(element.getElementData());
		write(StratusClientAPI.createElement(new JSONObject().put("bucketName", BUCKET).put("containerName", "expired-box")
				.put("elementName", "boxed-el")).getElementData());
		// TTL columns hold epoch seconds, so this value is the current second minus 60, one minute
		// ago.
		long past = System.currentTimeMillis() / 1000 - 60;
		update("UPDATE ZOSObjects SET TTL = ? WHERE BUCKET_NAME = ? AND `KEY` = 'expired.txt'", past, BUCKET);
		// Only expired-box was created with a ttl, so TTL > 0 picks just that row, and update
		// asserts exactly one.
		update("UPDATE ZOSContainers SET TTL = ? WHERE BUCKET_NAME = ? AND TTL > 0", past, BUCKET);
		// Likewise only expired-el has a TTL > 0 among the bucket's elements.
		update("UPDATE ZOSContainerElements SET TTL = ? WHERE ZOSB_ID = ? AND TTL > 0", past, bucketId);

		System.setProperty("enable.ttl.expiration.job", "false");
		try {
			runAsScheduled();
		} finally {
			// Clearing the setting in finally leaves the job at its default for the second run,
			// whatever the first run throws.
			System.clearProperty("enable.ttl.expiration.job");
		}
		assertEquals(2, count("SELECT COUNT(*) FROM ZOSObjects WHERE BUCKET_NAME = ?", BUCKET));
		assertEquals(2, count("SELECT COUNT(*) FROM ZOSContainers WHERE BUCKET_NAME = ?", BUCKET));
		assertEquals(2, count("SELECT COUNT(*) FROM ZOSContainerElements WHERE ZOSB_ID = ?", bucketId));

		// on as the server root ships it
		runAsScheduled();
		assertEquals(1, count("SELECT COUNT(*) FROM ObjectsTrash WHERE BUCKET_NAME = ? AND `KEY` = 'expired.txt'", BUCKET));
		assertTrue(StratusClientAPI.doesObjectExist(BUCKET, "later.txt", null));
		assertEquals(1, count("SELECT COUNT(*) FROM ContainersTrash WHERE BUCKET_NAME = ? AND CONTAINER_NAME = 'expired-box'", BUCKET));
		assertEquals(1, count("SELECT COUNT(*) FROM ZOSContainers WHERE BUCKET_NAME = ?", BUCKET));
		// No element is left: expired-el goes by its own TTL and boxed-el together with its
		// trashed container, which gives the 2 trashed rows counted below.
		assertEquals(0, count("SELECT COUNT(*) FROM ZOSContainerElements WHERE ZOSB_ID = ?", bucketId));
		assertEquals(2, count("SELECT COUNT(*) FROM ContainerElementsTrash WHERE ZOSB_ID = ?", bucketId));
	}

	/** On a thread of its own with no signed-in user, as the host's scheduler runs it. */
	private static void runAsScheduled() throws Exception {
		// get blocks until the job ends and rethrows any failure from it.
		FutureTask<Void> run = new FutureTask<>(() -> {
			new SoftDeleteExpiredObjects().run(2L);
			return null;
		});
		new Thread(run).start();
		run.get();
	}

	private static void write(OutputStream out) throws Exception {
		// try (out) closes the caller's stream once the content is written.
		try (out) {
			out.write("content".getBytes());
		}
	}

	/**
	 * Each statement must change exactly one row, so a filter that matches nothing or too much
	 * fails at once.
	 */
	private static void update(String sql, long ttl, Object bucket) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
			s.setLong(1, ttl);
			s.setObject(2, bucket);
			assertEquals(1, s.executeUpdate(), sql);
		}
	}

	private static int count(String sql, Object bucket) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
			s.setObject(1, bucket);
			try (ResultSet rs = s.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}
}
