/*
 * Runs PurgeExpiredObjects once and checks which trash entries it removes. The test trashes two
 * objects, an element and a container. It also deletes one empty bucket and one bucket that still
 * holds a trashed object. Chosen trash rows are then moved 31 days into the past with backdate.
 * After the run, backdated entries must be gone from both their trash tables and the storage
 * directory, found by hasFile. The freshly trashed new.txt must remain, which shows the job purges
 * by age. The rows and backdate helpers work on the database directly.
 */
package com.zoho.zos.commons.jobs;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.conf.Configuration;
import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class PurgeExpiredObjectsTest {

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	@Test
	void purgesTrashOlderThanRetentionThenEmptyDeletedBuckets() throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "bg-purge"));
		// Both objects are trashed, but only old.txt is backdated later, so new.txt serves as the
		// fresh control.
		String oldId = put("bg-purge", "old.txt");
		String newId = put("bg-purge", "new.txt");
		StratusClientAPI.removeObject("bg-purge", "old.txt", null);
		StratusClientAPI.removeObject("bg-purge", "new.txt", null);
		StratusClientAPI.createContainer(new JSONObject().put("bucketName", "bg-purge").put("containerName", "box"));
		StratusClientAPI.createContainer(new JSONObject().put("bucketName", "bg-purge").put("containerName", "old-box"));
		// The element gets one byte of data so that it has a stored file that the purge must
		// remove.
		ZOSElement element = StratusClientAPI.createElement(new JSONObject().put("bucketName", "bg-purge").put("containerName", "box").put("elementName", "old-el"));
		try (OutputStream out = element.getElementData()) {
			out.write(1);
		}
		// Removing the element puts it in ElementsTrash and ContainerElementsTrash.
		StratusClientAPI.removeElement(new JSONObject().put("bucketName", "bg-purge").put("containerName", "box").put("elementName", "old-el"));
		// Only old-box is removed; box stays live because it still holds the trashed element.
		StratusClientAPI.removeContainer(new JSONObject().put("bucketName", "bg-purge").put("containerName", "old-box"));
		backdate("UPDATE ObjectsTrash SET DELETED_AT = ? WHERE RESOURCE_ID = ?", oldId);
		backdate("UPDATE ElementsTrash SET DELETED_AT = ? WHERE RESOURCE_ID = ?", element.getResourceId());
		backdate("UPDATE ContainerElementsTrash SET DELETED_AT = ? WHERE EL_ID = ?", element.getElementId());
		// ContainersTrash is matched by bucket name, and backdate requires exactly one row, so
		// only old-box may be trashed in this bucket.
		backdate("UPDATE ContainersTrash SET DELETED_AT = ? WHERE BUCKET_NAME = ?", "bg-purge");
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "bg-purge-empty"));
		StratusClientAPI.deleteBucket(new JSONObject().put("bucketName", "bg-purge-empty"));
		// An empty bucket shows up in the trashed list as soon as it is deleted.
		assertTrue(StratusClientAPI.listTrashedBuckets().stream().anyMatch(b -> b.getName().equals("bg-purge-empty")));
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "bg-purge-gone"));
		String goneId = put("bg-purge-gone", "gone.txt");
		StratusClientAPI.removeObject("bg-purge-gone", "gone.txt", null);
		StratusClientAPI.deleteBucket(new JSONObject().put("bucketName", "bg-purge-gone"));
		// The object of bucket bg-purge-gone is backdated only after its bucket is deleted, so its
		// row must still be reachable by resource id.
		backdate("UPDATE ObjectsTrash SET DELETED_AT = ? WHERE RESOURCE_ID = ?", goneId);
		// These files must exist before the run; otherwise the assertFalse checks after the run
		// would prove nothing.
		assertTrue(hasFile(oldId) && hasFile(element.getResourceId()) && hasFile(goneId));

		// On a thread of its own with no signed-in user, as the host's scheduler runs it.
		FutureTask<Void> run = new FutureTask<>(() -> {
			new PurgeExpiredObjects().run(1L);
			return null;
		});
		new Thread(run).start();
		// get blocks until the job ends and rethrows any failure from the job, wrapped in
		// ExecutionException, so the test fails on it.
		run.get();

		assertEquals(0, rows("SELECT COUNT(*) FROM ObjectsTrash WHERE RESOURCE_ID = ?", oldId));
		assertFalse(hasFile(oldId));
		assertEquals(1, rows("SELECT COUNT(*) FROM ObjectsTrash WHERE RESOURCE_ID = ?", newId));
		assertTrue(hasFile(newId));
		assertEquals(0, rows("SELECT COUNT(*) FROM ElementsTrash WHERE RESOURCE_ID = ?", element.getResourceId()));
		assertFalse(hasFile(element.getResourceId()));
		assertEquals(0, rows("SELECT COUNT(*) FROM ContainerElementsTrash WHERE EL_ID = ?", element.getElementId()));
		assertEquals(0, rows("SELECT COUNT(*) FROM ContainersTrash WHERE BUCKET_NAME = ?", "bg-purge"));
		// The prefix "bg-purge-" matches both deleted buckets but not the live bucket bg-purge.
		assertFalse(StratusClientAPI.listTrashedBuckets().stream().anyMatch(b -> b.getName().startsWith("bg-purge-")));
		// the trashed objects of a deleted bucket are purged before its row goes
		assertEquals(0, rows("SELECT COUNT(*) FROM ObjectsTrash WHERE RESOURCE_ID = ?", goneId));
		assertFalse(hasFile(goneId));
	}

	private static String put(String bucket, String key) throws Exception {
		ZOSObject object = StratusClientAPI.createObject(new JSONObject().put("bucketName", bucket).put("key", key));
		try (OutputStream out = object.getObjectData()) {
			out.write(key.getBytes(StandardCharsets.UTF_8));
		}
		return object.getResourceId();
	}

	private static void backdate(String sql, Object key) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
			// The backdated value lies 31 days before now, which the test relies on being past the
			// job's retention period.
			s.setLong(1, System.currentTimeMillis() - Duration.ofDays(31).toMillis());
			s.setObject(2, key);
			// Exactly one row must match, so a wrong key fails here instead of turning into a
			// silent no-op.
			assertEquals(1, s.executeUpdate(), sql);
		}
	}

	private static int rows(String sql, Object key) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
			s.setObject(1, key);
			try (ResultSet rs = s.executeQuery()) {
				// COUNT(*) always yields exactly one row, so the result of next() is not checked.
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	private static boolean hasFile(String resourceId) throws Exception {
		try (Stream<Path> files = Files.walk(Path.of(Configuration.getString("dfs.root.dir")))) {
			// The walk covers the whole tree under dfs.root.dir and matches any file whose name
			// contains the resource id.
			return files.anyMatch(p -> p.getFileName().toString().contains(resourceId));
		}
	}
}
