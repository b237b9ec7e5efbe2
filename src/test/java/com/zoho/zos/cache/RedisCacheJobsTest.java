/*
 * Drives the client API against the started host, then reads the Redis databases directly to check
 * what the caches hold. Each test uses its own bucket name. It drops the relevant entry so that
 * the next read must fill it, decodes the stored bytes with the matching serializer and compares
 * them with the read. Later writes are checked to rewrite or delete the entry.
 */
package com.zoho.zos.cache;

import com.zoho.conf.Configuration;
import com.zoho.stratus.redis.CacheType;
import com.zoho.stratus.redis.ClusterFactory;
import com.zoho.zos.TestHost;
import com.zoho.zos.cache.serializer.ZOSBucketProtoReader;
import com.zoho.zos.cache.serializer.ZOSContainerSerializer;
import com.zoho.zos.cache.serializer.ZOSElementSerializer;
import com.zoho.zos.cache.serializer.ZOSObjectProtoReader;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.object.GetObjectParams;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The jobs run with the Redis caches on, with a look into Redis (each cache type's database from the host settings). */
class RedisCacheJobsTest {

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
		// Skips every test when no key cache cluster is available, so runs without Redis are
		// reported as skipped.
		assumeTrue(ClusterFactory.getClusterBy(CacheType.KEY_CACHE) != null, "no Redis reachable: caches are off");
	}

	private static Jedis redis(int db) {
		// Opens a new connection per call on only the first comma-separated shard, so the checks
		// assume entries land there.
		Jedis jedis = new Jedis(HostAndPort.from(Configuration.getString("redis.category.zos.shards").split(",")[0]));
		jedis.select(db);
		return jedis;
	}

	private static int db(String type) {
		return Configuration.getInteger("stratus." + type + ".cache.db");
	}

	/**
	 * The key is sent as UTF-8 bytes. A missing key gives null, which the tests use to prove an
	 * eviction.
	 */
	private static byte[] stored(String type, String key) {
		try (Jedis jedis = redis(db(type))) {
			return jedis.get(key.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void drop(String type, String key) {
		try (Jedis jedis = redis(db(type))) {
			jedis.del(key);
		}
	}

	/**
	 * Uses the Redis KEYS command with a glob, such as "rds-pur-*" for every object entry of
	 * bucket rds-pur.
	 */
	private static Set<String> keys(String type, String pattern) {
		try (Jedis jedis = redis(db(type))) {
			return jedis.keys(pattern);
		}
	}

	private static JSONObject info(String bucket, String container) {
		return new JSONObject().put("bucketName", bucket).put("containerName", container);
	}

	private static void bucket(String name) throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", name));
	}

	private static void object(String bucket, String key, String content) throws Exception {
		ZOSObject object = StratusClientAPI.createObject(new JSONObject().put("bucketName", bucket).put("key", key));
		try (OutputStream out = object.getObjectData()) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static ZOSObject getObject(String bucket, String key) throws Exception {
		return StratusClientAPI.getObject(new JSONObject().put("bucketName", bucket).put("key", key));
	}

	private static void element(String bucket, String container, String name, String content) throws Exception {
		// contentLength is content.length(), a char count, which equals the UTF-8 byte count for
		// the ASCII strings these tests pass.
		try (ZOSOutputStream out = StratusClientAPI.createElement(info(bucket, container).put("elementName", name)
				.put("contentLength", content.length())).getElementData()) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String text(InputStream in) throws Exception {
		// try (in) closes the caller's stream once it has been read in full.
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void bucketReadOnceIsCachedAndWritesRecacheOrEvictIt() throws Exception {
		bucket("rds-bkt");
		// Dropping any entry written during creation makes the headBucket below the call that
		// fills it.
		drop("bucket", "rds-bkt");
		ZOSBucket read = StratusClientAPI.headBucket("rds-bkt");
		// Both the decoded Redis bytes and a second headBucket must match the first read in ids,
		// GUID, dataspace and versioning.
		for (ZOSBucket again : new ZOSBucket[] {new ZOSBucketProtoReader().read(ByteBuffer.wrap(stored("bucket", "rds-bkt"))),
				StratusClientAPI.headBucket("rds-bkt")}) {
			assertEquals(read.getId(), again.getId());
			assertEquals(read.getBucketId(), again.getBucketId());
			assertEquals(read.getGuid(), again.getGuid());
			assertEquals(read.getDataspaceId(), again.getDataspaceId());
			assertEquals(read.isVersioned(), again.isVersioned());
		}
		// Enabling versioning rewrites the entry rather than evicting it: the stored bytes now
		// decode as versioned.
		StratusClientAPI.enableVersioning("rds-bkt");
		assertTrue(new ZOSBucketProtoReader().read(ByteBuffer.wrap(stored("bucket", "rds-bkt"))).isVersioned());
		StratusClientAPI.deleteBucket("rds-bkt");
		// Deleting the bucket removes its entry, so get returns null.
		assertNull(stored("bucket", "rds-bkt"));
	}

	@Test
	void objectReadOnceIsCachedAndWritesEvictIt() throws Exception {
		bucket("rds-obj");
		object("rds-obj", "a.txt", "first");
		// Object entries are keyed bucket-key, here "rds-obj-a.txt", in the key cache's database.
		drop("key", "rds-obj-a.txt");
		ZOSObject read = getObject("rds-obj", "a.txt");
		ZOSObject cached = new ZOSObjectProtoReader().read(ByteBuffer.wrap(stored("key", "rds-obj-a.txt")));
		assertEquals(read.getId(), cached.getId());
		assertEquals(read.getEtag(), cached.getEtag());
		assertEquals(read.getContentLength(), cached.getContentLength());
		assertEquals(read.getChecksum(), cached.getChecksum());
		assertEquals(read.getUploadedAt(), cached.getUploadedAt());
		// An object in an unversioned bucket is cached with a null version.
		assertNull(cached.getVersion());
		assertEquals("first", text(getObject("rds-obj", "a.txt").getObjectContent()));

		StratusClientAPI.scheduleObjectExpiration(new JSONObject().put("bucketName", "rds-obj").put("key", "a.txt").put("ttl", 3600));
		// Scheduling expiry evicts the entry; the next read caches it again with the new ttl,
		// which the stored copy must match.
		assertNull(stored("key", "rds-obj-a.txt"));
		ZOSObject expiring = getObject("rds-obj", "a.txt");
		cached = new ZOSObjectProtoReader().read(ByteBuffer.wrap(stored("key", "rds-obj-a.txt")));
		assertTrue(expiring.getTtl() > 0);
		assertEquals(expiring.getTtl(), cached.getTtl());
		assertEquals(expiring.getStorageClass(), cached.getStorageClass());
		ZOSObject over = StratusClientAPI.createObject(new JSONObject().put("bucketName", "rds-obj").put("key", "a.txt").put("overwrite", true));
		try (OutputStream out = over.getObjectData()) {
			out.write("second".getBytes(StandardCharsets.UTF_8));
		}
		ZOSObject head = StratusClientAPI.headObject(new JSONObject().put("bucketName", "rds-obj").put("key", "a.txt"));
		// Head after the overwrite must report the overwrite's etag, with checksum equal to etag,
		// rather than the first upload's values.
		assertEquals(head.getChecksum(), head.getEtag());
		assertEquals(head.getEtag(), over.getEtag());
		StratusClientAPI.renameObject("rds-obj", "a.txt", "b.txt");
		// A rename evicts the old key's entry. Reading b.txt then caches rds-obj-b.txt, so the
		// removal below has an entry to evict.
		assertNull(stored("key", "rds-obj-a.txt"));
		getObject("rds-obj", "b.txt");
		StratusClientAPI.removeObject("rds-obj", "b.txt", null);
		assertNull(stored("key", "rds-obj-b.txt"));
	}

	@Test
	void readOfAnOlderVersionNeitherComesFromNorReplacesTheCachedLatest() throws Exception {
		bucket("rds-ver");
		StratusClientAPI.enableVersioning("rds-ver");
		object("rds-ver", "k", "one");
		// Keeps the first version id; the second write makes that version non-latest.
		String first = getObject("rds-ver", "k").getVersion();
		object("rds-ver", "k", "two");
		assertEquals("one", text(StratusClientAPI.getObject(GetObjectParams.builder().setBucketName("rds-ver").setKey("k")
				.setVersion(first).build()).getObjectContent()));
		assertEquals("two", text(getObject("rds-ver", "k").getObjectContent()));
		// Reading the older version must not have replaced the cached entry, which still holds a
		// version other than the first.
		assertNotEquals(first, new ZOSObjectProtoReader().read(ByteBuffer.wrap(stored("key", "rds-ver-k"))).getVersion());
		// Changing metadata on the older version must leave the latest read returning "two".
		StratusClientAPI.updateUserMeta(new JSONObject().put("bucketName", "rds-ver").put("key", "k").put("version", first).put("userMetadata", "a=b;"));
		assertEquals("two", text(getObject("rds-ver", "k").getObjectContent()));
		assertTrue(StratusClientAPI.doesObjectExist("rds-ver", "k", first));
		assertFalse(StratusClientAPI.doesObjectExist("rds-ver", "k", "no-such-version"));
	}

	@Test
	void containerReadOnceIsCachedAndRenameOrRemovalEvictsIt() throws Exception {
		bucket("rds-con");
		StratusClientAPI.createContainer(info("rds-con", "box").put("versionType", 2));
		// Container entries are keyed bucket/container, here "rds-con/box".
		drop("container", "rds-con/box");
		ZOSContainer read = StratusClientAPI.getContainer(info("rds-con", "box"));
		for (ZOSContainer again : new ZOSContainer[] {new ZOSContainerSerializer().read(ByteBuffer.wrap(stored("container", "rds-con/box"))),
				StratusClientAPI.getContainer(info("rds-con", "box"))}) {
			assertEquals(read.getContainerId(), again.getContainerId());
			assertEquals(read.getVersionId(), again.getVersionId());
			assertEquals(read.getBucketId(), again.getBucketId());
			// The versionType 2 given at creation must survive both the cache encoding and a
			// cached read.
			assertEquals(2, again.getVersionType());
		}
		StratusClientAPI.renameContainer(info("rds-con", "box").put("renameTo", "crate"));
		// Renaming evicts the old name's entry. getContainer on the new name caches rds-con/crate,
		// so removeContainer has an entry to evict.
		assertNull(stored("container", "rds-con/box"));
		StratusClientAPI.getContainer(info("rds-con", "crate"));
		StratusClientAPI.removeContainer(info("rds-con", "crate"));
		assertNull(stored("container", "rds-con/crate"));
	}

	@Test
	void elementReadOnceIsCachedAndReplaceOrRemovalEvictsIt() throws Exception {
		bucket("rds-el");
		ZOSContainer box = StratusClientAPI.createContainer(info("rds-el", "box"));
		element("rds-el", "box", "e.txt", "element one");
		// Element entries are keyed bucketId/containerName/containerId/elementName, for example
		// 7/box/3/e.txt for bucket id 7 and container id 3.
		String key = box.getBucketId() + "/box/" + box.getContainerId() + "/e.txt";
		drop("element", key);
		JSONObject e = info("rds-el", "box").put("elementName", "e.txt");
		ZOSElement read = StratusClientAPI.getElement(e);
		ZOSElement cached = new ZOSElementSerializer().read(ByteBuffer.wrap(stored("element", key)));
		assertEquals(read.getElementId(), cached.getElementId());
		assertEquals(read.getSize(), cached.getSize());
		assertEquals(read.getVersionId(), cached.getVersionId());
		assertEquals("element one", text(StratusClientAPI.getElement(e).getElementContent()));

		// Copies e before adding contentLength so the shared request stays unchanged for the later
		// getElement and removeElement. The value 3 matches the three bytes of "new".
		try (ZOSOutputStream out = StratusClientAPI.replaceElement(new JSONObject(e.toString()).put("contentLength", 3)).getElementData()) {
			out.write("new".getBytes(StandardCharsets.UTF_8));
		}
		// Replacing the content evicts the cached element, and the next read returns the new
		// content.
		assertNull(stored("element", key));
		assertEquals("new", text(StratusClientAPI.getElement(e).getElementContent()));
		StratusClientAPI.removeElement(e);
		assertNull(stored("element", key));
	}

	@Test
	void bucketAndObjectOfTheSameCacheKeyDoNotMeet() throws Exception {
		bucket("rds-col");
		bucket("rds-col-zz");
		// Object "zz" in bucket rds-col gives the cache key "rds-col-zz", the same string as the
		// name of bucket rds-col-zz.
		object("rds-col", "zz", "x");
		getObject("rds-col", "zz");
		// The object read has cached "rds-col-zz" in the key cache, and headBucket must still
		// return the bucket rather than that entry.
		assertEquals("rds-col-zz", StratusClientAPI.headBucket("rds-col-zz").getName());
	}

	@Test
	void purgeBucketEvictsEveryEntryOfTheBucketByPattern() throws Exception {
		bucket("rds-pur");
		object("rds-pur", "k1", "x");
		object("rds-pur", "k2", "y");
		ZOSContainer box = StratusClientAPI.createContainer(info("rds-pur", "box"));
		element("rds-pur", "box", "e", "z");
		// Reads the element and the bucket so that every cache type holds an entry for rds-pur
		// before the purge.
		StratusClientAPI.getElement(info("rds-pur", "box").put("elementName", "e"));
		StratusClientAPI.headBucket("rds-pur");
		// The patterns must first see exactly the expected keys, so the empty sets after the purge
		// prove eviction and not absence.
		assertEquals(Set.of("rds-pur-k1", "rds-pur-k2"), keys("key", "rds-pur-*"));
		assertEquals(Set.of("rds-pur/box"), keys("container", "rds-pur/*"));
		assertEquals(Set.of(box.getBucketId() + "/box/" + box.getContainerId() + "/e"), keys("element", box.getBucketId() + "/*"));

		// purgeBucket must clear the object, container and element entries by pattern, as well as
		// the bucket's own entry.
		StratusClientAPI.purgeBucket("rds-pur");
		assertEquals(Set.of(), keys("key", "rds-pur-*"));
		assertEquals(Set.of(), keys("container", "rds-pur/*"));
		assertEquals(Set.of(), keys("element", box.getBucketId() + "/*"));
		assertNull(stored("bucket", "rds-pur"));
	}
}
