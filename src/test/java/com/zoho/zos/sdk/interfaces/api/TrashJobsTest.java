/*
 * Checks the trash (soft-delete), restore, purge and expiry operations of the client API against
 * the test host, which is started once before any test runs. Each test makes its own bucket, so
 * tests share the host but never share objects. Small helpers build the JSON payloads, write a
 * short text body, list the keys of a bucket as a sorted set and read an object's expiry. Disk
 * checks walk the directory named by the dfs.root.dir system property and count the regular files
 * under the bucket's GUID, so purges and overwrites are judged by files that are really gone. Two
 * tests poll against a five-second deadline because clean-up and expiry soft-deletes run in the
 * background.
 */
package com.zoho.zos.sdk.interfaces.api;

import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ObjectInfo;
import com.zoho.zos.commons.entity.object.ObjectRepository;
import com.zoho.zos.commons.entity.object.ProcessTTLParams;
import com.zoho.zos.commons.entity.object.RemoveObjectParams;
import com.zoho.zos.commons.entity.object.RemoveObjectsRequest;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.exception.ZOSException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class TrashJobsTest {

	/**
	 * Runs once for the class; every helper calls into the host, so no test can work before this
	 * has finished.
	 */
	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	private static void bucket(String name) throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", name));
	}

	/**
	 * Creates the object, writes its body and returns the version reported after the stream is
	 * closed; the versioned test compares two of these values.
	 */
	private static String put(String bucket, String key) throws Exception {
		return write(StratusClientAPI.createObject(object(bucket, key)));
	}

	/**
	 * The body is "content of " plus the key, so each object's bytes differ. The version is read
	 * only after try-with-resources has closed the stream.
	 */
	private static String write(ZOSObject object) throws Exception {
		try (ZOSOutputStream out = object.getObjectData()) {
			out.write(("content of " + object.getKey()).getBytes(StandardCharsets.UTF_8));
		}
		return object.getVersion();
	}

	private static Set<String> keys(String bucket) throws Exception {
		List<ZOSObject> objects = StratusClientAPI.listObjects(bucket, null);
		// An empty bucket may list as null, which maps to an empty set. Otherwise a TreeSet is
		// built, so an assertEquals against Set.of ignores order.
		return objects == null ? Set.of() : objects.stream().map(ZOSObject::getKey).collect(Collectors.toCollection(TreeSet::new));
	}

	private static ObjectInfo info(String key) {
		return ObjectInfo.Builder().key(key).build();
	}

	private static JSONObject object(String bucket, String key) {
		return new JSONObject().put("bucketName", bucket).put("key", key);
	}

	/**
	 * The value is an epoch-second deadline, as the tests compare it with Instant.now, and reads 0
	 * once the expiry has been reset.
	 */
	private static long ttl(String bucket, String key) throws Exception {
		return StratusClientAPI.headObject(object(bucket, key)).getTtl();
	}

	/** Regular files under the bucket's own directory of the file-system root. */
	private static long filesOnDisk(String bucket) throws Exception {
		return filesOfOwner(StratusClientAPI.headBucket(bucket).getGuid());
	}

	/**
	 * Walks only two levels below the root. Any path at depth 1 or 2 whose last name equals the
	 * GUID counts as an owner, and all regular files beneath it are added up. For example,
	 * root/a/GUID/f is found, but root/a/b/GUID is never reached.
	 */
	private static long filesOfOwner(String guid) throws Exception {
		long count = 0;
		try (Stream<Path> owners = Files.walk(Paths.get(System.getProperty("dfs.root.dir")), 2)) {
			// The method reference is cast to Iterable so that a plain for-each can be used. That
			// lets the inner Files.walk throw IOException directly, which a forEach lambda could
			// not do.
			for (Path owner : (Iterable<Path>) owners.filter(p -> p.getFileName().toString().equals(guid))::iterator) {
				try (Stream<Path> files = Files.walk(owner)) {
					count += files.filter(Files::isRegularFile).count();
				}
			}
		}
		return count;
	}

	/**
	 * Fails the test unless the call throws ZOSException, and returns its error code so that tests
	 * compare codes instead of messages.
	 */
	private static ZOSException.ErrorCodeType code(org.junit.jupiter.api.function.Executable call) {
		return assertThrows(ZOSException.class, call).getErrorCode();
	}

	@Test
	void removeObjectMovesItToTrash() throws Exception {
		bucket("trash-remove");
		put("trash-remove", "a.txt");
		put("trash-remove", "b.txt");
		put("trash-remove", "c.txt");
		// Removal is tried with both the JSON form and the RemoveObjectParams form. A trashed key
		// then counts as missing, so removing it again gives KEY_NOT_FOUND, and one restore call
		// brings back both keys.
		StratusClientAPI.removeObject(object("trash-remove", "a.txt"));
		StratusClientAPI.removeObject(RemoveObjectParams.builder().setBucketName("trash-remove").setKey("b.txt").build());
		assertEquals(Set.of("c.txt"), keys("trash-remove"));
		assertFalse(StratusClientAPI.doesObjectExist("trash-remove", "a.txt", null));
		assertEquals(ZOSException.ErrorCode.KEY_NOT_FOUND, code(() -> StratusClientAPI.removeObject(object("trash-remove", "a.txt"))));
		StratusClientAPI.restoreObjectsFromTrash("trash-remove", List.of(info("a.txt"), info("b.txt")));
		assertEquals(Set.of("a.txt", "b.txt", "c.txt"), keys("trash-remove"));
	}

	@Test
	void userMetadataFollowsTheObjectIntoTrashAndBack() throws Exception {
		bucket("trash-meta");
		write(StratusClientAPI.createObject(object("trash-meta", "m").put("userMetadata", "{\"color\":\"blue\"}")));
		// Two rounds show that the metadata survives a second trip through trash, not just the
		// first.
		for (int round = 0; round < 2; round++) {
			StratusClientAPI.removeObject(object("trash-meta", "m"));
			StratusClientAPI.restoreObjectsFromTrash("trash-meta", List.of(info("m")));
			assertEquals("{\"color\":\"blue\"}", StratusClientAPI.headObject(object("trash-meta", "m").put("retrieveMeta", true)).getObjectUserMetadata());
		}
	}

	@Test
	void bigFileRestoredFromTrashIsReadAsABigFile() throws Exception {
		bucket("trash-big");
		// The body is one byte longer than 64 MiB. Its last byte is 7, so a truncated or
		// zero-padded read fails the array comparison.
		byte[] content = new byte[64 * 1024 * 1024 + 1];
		content[content.length - 1] = 7;
		try (ZOSOutputStream out = StratusClientAPI.createObject(object("trash-big", "big").put("contentLength", content.length)).getObjectData()) {
			out.write(content);
		}
		StratusClientAPI.removeObject(object("trash-big", "big"));
		StratusClientAPI.restoreObjectsFromTrash("trash-big", List.of(info("big")));
		assertArrayEquals(content, StratusClientAPI.getObject(object("trash-big", "big")).getObjectContent().readAllBytes());
	}

	@Test
	void removeObjectsByPrefixTrashesOnlyThatPrefix() throws Exception {
		bucket("trash-prefix");
		put("trash-prefix", "logs/1");
		put("trash-prefix", "logs/2");
		put("trash-prefix", "keep/1");
		// Only keys under "logs/" are trashed. Restoring just logs/2 then shows that logs/1 stays
		// in trash.
		StratusClientAPI.removeObjectsByPrefix(new JSONObject().put("bucketName", "trash-prefix").put("prefix", "logs/"));
		assertEquals(Set.of("keep/1"), keys("trash-prefix"));
		assertFalse(StratusClientAPI.doesObjectExist("trash-prefix", "logs/1", null));
		StratusClientAPI.restoreObjectsFromTrash("trash-prefix", List.of(info("logs/2")));
		assertEquals(Set.of("keep/1", "logs/2"), keys("trash-prefix"));
	}

	@Test
	void removeAllObjectsEmptiesTheBucketIntoTrash() throws Exception {
		bucket("trash-all");
		put("trash-all", "x");
		put("trash-all", "y");
		// Removing everything leaves the listing empty; both keys are still restorable from trash.
		StratusClientAPI.removeAllObjects("trash-all");
		assertEquals(Set.of(), keys("trash-all"));
		assertFalse(StratusClientAPI.doesObjectExist("trash-all", "x", null));
		StratusClientAPI.restoreObjectsFromTrash("trash-all", List.of(info("x"), info("y")));
		assertEquals(Set.of("x", "y"), keys("trash-all"));
	}

	@Test
	void removeObjectVersionsTrashesOnlyTheChosenVersion() throws Exception {
		bucket("trash-versions");
		// With versioning on, the two puts of "doc" give two distinct versions. Removing by
		// version trashes only the first and leaves the second readable.
		StratusClientAPI.enableVersioning("trash-versions");
		String first = put("trash-versions", "doc");
		String second = put("trash-versions", "doc");
		StratusClientAPI.removeObjectVersions(RemoveObjectsRequest.builder().withBucket("trash-versions")
				.withObjectInfo(List.of(ObjectInfo.Builder().key("doc").version(first).build())).build());
		assertFalse(StratusClientAPI.doesObjectExist("trash-versions", "doc", first));
		assertTrue(StratusClientAPI.doesObjectExist("trash-versions", "doc", second));
		// An empty object list is refused with INVALID_PARAMS rather than treated as a no-op.
		assertEquals(ZOSException.ErrorCode.INVALID_PARAMS,
				code(() -> StratusClientAPI.removeObjectVersions(RemoveObjectsRequest.builder().withBucket("trash-versions").withObjectInfo(List.of()).build())));
	}

	@Test
	void restoreObjectsFromTrashRefusesMoreThan500() throws Exception {
		bucket("trash-restore");
		put("trash-restore", "r");
		StratusClientAPI.removeObject(object("trash-restore", "r"));
		// 501 entries are refused as a whole and nothing is restored. 500 copies of the same key
		// are accepted, so duplicates count toward the limit and restoring a key more than once is
		// not an error.
		assertEquals(ZOSException.ErrorCode.INVALID_PARAMS,
				code(() -> StratusClientAPI.restoreObjectsFromTrash("trash-restore", Collections.nCopies(501, info("r")))));
		assertEquals(Set.of(), keys("trash-restore"));
		StratusClientAPI.restoreObjectsFromTrash("trash-restore", Collections.nCopies(500, info("r")));
		assertEquals(Set.of("r"), keys("trash-restore"));
	}

	@Test
	void purgeObjectsDeletesContentAndRows() throws Exception {
		bucket("trash-purge");
		put("trash-purge", "gone");
		put("trash-purge", "kept");
		// Two objects give two files. The purge removes one file, and restoring the purged key
		// brings nothing back because it is no longer in trash. A second purge of it gives
		// KEY_NOT_FOUND.
		assertEquals(2, filesOnDisk("trash-purge"));
		StratusClientAPI.purgeObjects("trash-purge", List.of(info("gone")));
		assertEquals(1, filesOnDisk("trash-purge"));
		assertEquals(Set.of("kept"), keys("trash-purge"));
		StratusClientAPI.restoreObjectsFromTrash("trash-purge", List.of(info("gone")));
		assertEquals(Set.of("kept"), keys("trash-purge"));
		assertEquals(ZOSException.ErrorCode.KEY_NOT_FOUND, code(() -> StratusClientAPI.purgeObjects("trash-purge", List.of(info("gone")))));
	}

	@Test
	void overwriteCleansTheReplacedFileFromDisk() throws Exception {
		bucket("trash-overwrite");
		put("trash-overwrite", "doc");
		write(StratusClientAPI.createObject(object("trash-overwrite", "doc").put("overwrite", true)));
		// The old file goes through the asynchronous clean-up job.
		long deadline = System.currentTimeMillis() + 5000;
		// Polls every 50 ms for up to 5 seconds. The assertion after the loop gives a clear
		// failure when the old file is never removed.
		while (filesOnDisk("trash-overwrite") != 1 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals(1, filesOnDisk("trash-overwrite"));
	}

	@Test
	void purgeBucketDeletesContentRowsAndTheBucket() throws Exception {
		bucket("trash-purge-bucket");
		put("trash-purge-bucket", "live");
		put("trash-purge-bucket", "trashed");
		StratusClientAPI.removeObject(object("trash-purge-bucket", "trashed"));
		// The GUID is read before the purge because headBucket fails with BUCKET_NOT_FOUND
		// afterwards. The count of 0 covers both the live file and the trashed file.
		String guid = StratusClientAPI.headBucket("trash-purge-bucket").getGuid();
		StratusClientAPI.purgeBucket("trash-purge-bucket");
		assertEquals(0, filesOfOwner(guid));
		assertEquals(ZOSException.ErrorCode.BUCKET_NOT_FOUND, code(() -> StratusClientAPI.headBucket("trash-purge-bucket")));
	}

	@Test
	void scheduleResetAndUpdateExpiration() throws Exception {
		bucket("trash-ttl");
		put("trash-ttl", "one");
		// now is taken before scheduling, so the deadline must be at least now+3600. The 10-second
		// upper bound allows for the time between this line and the server call.
		long now = Instant.now().getEpochSecond();
		StratusClientAPI.scheduleObjectExpiration(object("trash-ttl", "one").put("ttl", 3600));
		long scheduled = ttl("trash-ttl", "one");
		assertTrue(scheduled >= now + 3600 && scheduled <= now + 3610, "ttl " + scheduled);
		// A set expiry is kept by another schedule and replaced by an update.
		StratusClientAPI.scheduleObjectExpiration(object("trash-ttl", "one").put("ttl", 7200));
		assertEquals(scheduled, ttl("trash-ttl", "one"));
		StratusClientAPI.updateObjectExpiration(object("trash-ttl", "one").put("ttl", 7200));
		assertTrue(ttl("trash-ttl", "one") >= now + 7200);
		StratusClientAPI.resetObjectExpiration(object("trash-ttl", "one"));
		assertEquals(0, ttl("trash-ttl", "one"));
		// A ttl of 59 is refused by the schedule call.
		assertEquals(ZOSException.ErrorCode.INVALID_TTL_VALUE, code(() -> StratusClientAPI.scheduleObjectExpiration(object("trash-ttl", "one").put("ttl", 59))));
	}

	@Test
	void scheduleResetAndUpdateExpirationByPrefix() throws Exception {
		bucket("trash-ttl-prefix");
		put("trash-ttl-prefix", "tmp/a");
		put("trash-ttl-prefix", "tmp/b");
		put("trash-ttl-prefix", "other");
		long now = Instant.now().getEpochSecond();
		StratusClientAPI.scheduleObjectsExpirationBasedOnPrefix(ProcessTTLParams.builder().setBucketName("trash-ttl-prefix").setPrefix("tmp/").setTtl(3600).build());
		assertTrue(ttl("trash-ttl-prefix", "tmp/a") >= now + 3600);
		assertTrue(ttl("trash-ttl-prefix", "tmp/b") >= now + 3600);
		// "other" is outside the prefix, so it keeps a 0 expiry.
		assertEquals(0, ttl("trash-ttl-prefix", "other"));
		StratusClientAPI.updateObjectExpirationBasedOnPrefix(ProcessTTLParams.builder().setBucketName("trash-ttl-prefix").setPrefix("tmp/").setTtl(7200).build());
		assertTrue(ttl("trash-ttl-prefix", "tmp/a") >= now + 7200);
		StratusClientAPI.resetObjectsExpirationBasedOnPrefix(ProcessTTLParams.builder().setBucketName("trash-ttl-prefix").setPrefix("tmp/").build());
		assertEquals(0, ttl("trash-ttl-prefix", "tmp/a"));
		assertEquals(0, ttl("trash-ttl-prefix", "tmp/b"));
		// The update-by-prefix path also refuses a small ttl, here 30.
		assertEquals(ZOSException.ErrorCode.INVALID_TTL_VALUE, code(() -> StratusClientAPI.updateObjectExpirationBasedOnPrefix(
				ProcessTTLParams.builder().setBucketName("trash-ttl-prefix").setPrefix("tmp/").setTtl(30).build())));
	}

	@Test
	void objectPastItsExpiryIsNotReturnedAndLandsInTrash() throws Exception {
		bucket("trash-expired");
		// Left out of the cache, so a read sees the deadlines moved into the past below (time passing).
		write(StratusClientAPI.createObject(object("trash-expired", "read").put("disableCache", true)));
		write(StratusClientAPI.createObject(object("trash-expired", "listed").put("disableCache", true)));
		ZOSBucket bucket = StratusClientAPI.headBucket("trash-expired");
		ZOSObject read = new ZOSObject();
		read.setKey("read");
		ZOSObject listed = new ZOSObject();
		listed.setKey("listed");
		// The repository moves both deadlines 10 seconds into the past, so the test does not have
		// to wait for them to expire.
		ComponentRegistry.resolve(ObjectRepository.class).updateTTL(bucket, List.of(read, listed), Instant.now().getEpochSecond() - 10);

		// A read soft-deletes at once: the object is in trash, and a restore clears its deadline.
		assertEquals(ZOSException.ErrorCode.KEY_NOT_FOUND, code(() -> StratusClientAPI.headObject(object("trash-expired", "read"))));
		StratusClientAPI.restoreObjectsFromTrash("trash-expired", List.of(info("read")));
		// A listing leaves the expired object out and soft-deletes it on the executor.
		assertEquals(Set.of("read"), keys("trash-expired"));
		long deadline = System.currentTimeMillis() + 5000;
		// Each pass tries to restore "listed". The restore throws until the background job has
		// trashed the object; once it succeeds, the key shows in the listing and the loop ends.
		// The assertion inside the loop enforces the 5-second deadline.
		while (!keys("trash-expired").contains("listed")) {
			assertTrue(System.currentTimeMillis() < deadline, "expired object never reached trash");
			Thread.sleep(50);
			try {
				StratusClientAPI.restoreObjectsFromTrash("trash-expired", List.of(info("listed")));
			} catch (ZOSException e) {
				// not in trash yet
			}
		}
		// Restoring "read" also cleared its deadline, so its expiry now reads 0.
		assertEquals(0, ttl("trash-expired", "read"));
	}
}
