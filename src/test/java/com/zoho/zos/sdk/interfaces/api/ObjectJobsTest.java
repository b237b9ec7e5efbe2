/*
 * Exercises the object operations of StratusClientAPI: creating objects through a returned output
 * stream, reading them whole or by byte range, heading, listing by prefix, continuation token or
 * key list, copying and renaming, plus the error codes for bad input, conflicts, customer keys and
 * versioning. Each test makes its own buckets through bucket(), which passes the default
 * encryption and versioning flags in the create request. Objects are written through write(),
 * which merges extra request fields into createObject and then streams bytes through the returned
 * object. Assertions compare what is read back with CONTENT or a slice of it, and compare failures
 * through code(), which unwraps the ZOSException error code.
 */
package com.zoho.zos.sdk.interfaces.api;

import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.PathInfo;
import com.zoho.zos.commons.entity.object.GetObjectParams;
import com.zoho.zos.commons.entity.object.ListObjectsParams;
import com.zoho.zos.commons.entity.object.ListObjectsSummary;
import com.zoho.zos.commons.entity.object.RangeReadObject;
import com.zoho.zos.commons.entity.object.VersionSummary;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.sdk.application.exception.ZOSException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class ObjectJobsTest {

	/**
	 * 36 ASCII characters repeated 40 times gives 1440 bytes, enough to cover the 100 to 299 range
	 * reads and the 10-byte tail.
	 */
	private static final byte[] CONTENT = "0123456789abcdefghijklmnopqrstuvwxyz".repeat(40).getBytes(StandardCharsets.UTF_8);

	@BeforeAll
	static void start() throws Exception {
		// Runs once for the class, before any test method.
		TestHost.start();
	}

	private static void bucket(String name, boolean encrypted, boolean versioned) throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", name).put("defaultEncryption", encrypted).put("versioned", versioned));
	}

	/**
	 * Every key of extra is copied into the request after bucketName and key, so options such as
	 * userMetadata, compress, overwrite, ttl, contentLength or encryptionCSK reach createObject. A
	 * repeated key in extra would replace the earlier value.
	 */
	private static ZOSObject write(String bucket, String key, byte[] content, JSONObject extra) throws Exception {
		JSONObject info = new JSONObject().put("bucketName", bucket).put("key", key);
		for (String name : extra.keySet()) {
			info.put(name, extra.get(name));
		}
		ZOSObject object = StratusClientAPI.createObject(info);
		// Closing the stream ends the write, and a length mismatch is expected to surface as an
		// IOException from here (see the contentLength 5 case below).
		try (OutputStream out = object.getObjectData()) {
			out.write(content);
		}
		return object;
	}

	/**
	 * Writes the shared CONTENT with no extra request options.
	 */
	private static ZOSObject write(String bucket, String key) throws Exception {
		return write(bucket, key, CONTENT, new JSONObject());
	}

	private static byte[] read(String bucket, String key) throws Exception {
		// Reads the latest content of the key in full, with no options such as a version or a
		// decryption key.
		return StratusClientAPI.getObject(new JSONObject().put("bucketName", bucket).put("key", key)).getObjectContent().readAllBytes();
	}

	private static List<String> keys(List<ZOSObject> objects) {
		// Keys are sorted so the checks do not depend on the order the listing returns.
		return objects.stream().map(ZOSObject::getKey).sorted().collect(Collectors.toList());
	}

	/**
	 * assertThrows fails the test if the call returns normally or throws a type other than
	 * ZOSException.
	 */
	private static ZOSException.ErrorCodeType code(org.junit.jupiter.api.function.Executable call) {
		return assertThrows(ZOSException.class, call).getErrorCode();
	}

	@Test
	void createObjectWithUserMetadataReadsBackTheSameBytes() throws Exception {
		bucket("obj-plain", false, false);
		write("obj-plain", "a/one.txt", CONTENT, new JSONObject().put("userMetadata", "color=blue;"));
		ZOSObject object = StratusClientAPI.getObject(new JSONObject().put("bucketName", "obj-plain").put("key", "a/one.txt"));
		assertFalse(object.isEncrypted());
		assertEquals(CONTENT.length, object.getContentLength());
		// The "color=blue;" string given at create time comes back parsed, so color maps to blue.
		assertEquals("blue", object.getUserMetadata().getString("color"));
		assertArrayEquals(CONTENT, object.getObjectContent().readAllBytes());
		// Passing null options still fetches the full content again from the object's description.
		try (var in = StratusClientAPI.getObjectContent(object, null)) {
			assertArrayEquals(CONTENT, in.readAllBytes());
		}
	}

	@Test
	void putObjectWritesThroughTheReturnedStream() throws Exception {
		bucket("obj-put", false, false);
		try (OutputStream out = StratusClientAPI.putObject(new JSONObject().put("bucketName", "obj-put").put("key", "p.txt"), new JSONObject().put("scale", "small"))) {
			out.write(CONTENT);
		}
		// retrieveMeta asks head to include the user metadata that putObject stored from its
		// second argument.
		ZOSObject object = StratusClientAPI.headObject(new JSONObject().put("bucketName", "obj-put").put("key", "p.txt").put("retrieveMeta", true));
		assertEquals("small", object.getUserMetadata().getString("scale"));
		assertArrayEquals(CONTENT, read("obj-put", "p.txt"));
	}

	@Test
	void updateUserMetaReplacesTheMetadata() throws Exception {
		bucket("obj-meta", false, false);
		write("obj-meta", "m.txt", CONTENT, new JSONObject().put("userMetadata", "color=blue;"));
		// The new metadata string replaces the old one, so color changes to pink and scale is
		// added.
		StratusClientAPI.updateUserMeta(new JSONObject().put("bucketName", "obj-meta").put("key", "m.txt").put("userMetadata", "color=pink;scale=large;"));
		// The three-argument headObject returns the user metadata itself as a JSONObject; the null
		// third argument asks for no particular version.
		JSONObject meta = StratusClientAPI.headObject("obj-meta", "m.txt", null);
		assertEquals("pink", meta.getString("color"));
		assertEquals("large", meta.getString("scale"));
	}

	@Test
	void readJobsFindTheObjectAndItsContent() throws Exception {
		// The bucket has default encryption, so the path checks below expect the object to be
		// stored encrypted.
		bucket("obj-read", true, false);
		write("obj-read", "r.txt");
		ZOSObject got = StratusClientAPI.getObject(GetObjectParams.builder().setBucketName("obj-read").setKey("r.txt").build());
		assertArrayEquals(CONTENT, got.getObjectContent().readAllBytes());
		ZOSObject head = StratusClientAPI.headObject(new JSONObject().put("bucketName", "obj-read").put("key", "r.txt"));
		assertEquals(CONTENT.length, head.getContentLength());
		// A head result carries no content stream; getObjectContent below fetches it with
		// decompress set.
		assertNull(head.getObjectContent());
		try (var in = StratusClientAPI.getObjectContent(head, new JSONObject().put("decompress", true))) {
			assertArrayEquals(CONTENT, in.readAllBytes());
		}
		assertTrue(StratusClientAPI.doesObjectExist("obj-read", "r.txt", null));
		assertFalse(StratusClientAPI.doesObjectExist("obj-read", "none.txt", null));
		// The path's userId is expected to be the bucket id as a string, and its disk name and
		// block id to match the head result. compressed is expected true although no compress
		// option was given.
		PathInfo path = StratusClientAPI.getObjectPath(new JSONObject().put("bucketName", "obj-read").put("key", "r.txt"));
		assertEquals(String.valueOf(StratusClientAPI.headBucket("obj-read").getBucketId()), path.userId());
		assertEquals(head.getObjectNameOnDisk(), path.fileNameOnDisk());
		assertEquals(head.getBlockId(), path.blockId());
		assertTrue(path.compressed());
		assertTrue(path.encrypted());
	}

	@Test
	void rangeReadReturnsTheMiddleSliceForEachStoredFormAndTheTail() throws Exception {
		bucket("obj-range", false, false);
		bucket("obj-range-enc", true, false);
		write("obj-range", "gz.txt");
		write("obj-range", "raw.txt", CONTENT, new JSONObject().put("compress", false));
		write("obj-range-enc", "gz.txt");
		write("obj-range-enc", "raw.txt", CONTENT, new JSONObject().put("compress", false));
		// copyOfRange excludes its end, so 100 to 300 here matches the inclusive range 100 to 299
		// requested below, 200 bytes.
		byte[] slice = Arrays.copyOfRange(CONTENT, 100, 300);
		// Covers all four stored forms: compressed or raw, each in a plain and an encrypted
		// bucket.
		for (String[] target : new String[][] { { "obj-range", "gz.txt" }, { "obj-range", "raw.txt" }, { "obj-range-enc", "gz.txt" }, { "obj-range-enc", "raw.txt" } }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StratusClientAPI.rangeReadObject(RangeReadObject.builder().withBucketName(target[0]).withKey(target[1]).withRangeBegin(100).withRangeEnd(299).build(), out);
			assertArrayEquals(slice, out.toByteArray(), target[0] + "/" + target[1]);
		}
		ByteArrayOutputStream tail = new ByteArrayOutputStream();
		// A negative begin with no end asks for the last 10 bytes, indices 1430 to 1439 of the
		// 1440.
		StratusClientAPI.rangeReadObject(RangeReadObject.builder().withBucketName("obj-range").withKey("gz.txt").withRangeBegin(-10).build(), tail);
		assertArrayEquals(Arrays.copyOfRange(CONTENT, CONTENT.length - 10, CONTENT.length), tail.toByteArray());
	}

	@Test
	void listObjectsByPrefixWithContinuationTokenAndByKeys() throws Exception {
		bucket("obj-list", false, false);
		for (String key : new String[] { "docs/a", "docs/b", "docs/c", "img/x", "at:10/a", "at:10/b" }) {
			write("obj-list", key);
		}
		assertEquals(List.of("docs/a", "docs/b", "docs/c"), keys(StratusClientAPI.listObjects("obj-list", new JSONObject().put("prefix", "docs/"))));
		// A page size of 2 returns two of the three docs/ keys together with a continuation token.
		ListObjectsSummary first = StratusClientAPI.listObjects(ListObjectsParams.builder().withBucketName("obj-list").withPrefix("docs/").setNumberOfKeys(2).build());
		assertEquals(2, first.getObjectList().size());
		assertNotNull(first.getContinuationToken());
		// Only the token is passed, with no prefix, yet the combined pages hold exactly the three
		// docs/ keys, so the second page returns only docs/c and a null token.
		ListObjectsSummary second = StratusClientAPI.listObjects(ListObjectsParams.builder().withBucketName("obj-list").withContinuationToken(first.getContinuationToken()).build());
		assertNull(second.getContinuationToken());
		List<ZOSObject> all = new java.util.ArrayList<>(first.getObjectList());
		all.addAll(second.getObjectList());
		assertEquals(List.of("docs/a", "docs/b", "docs/c"), keys(all));
		// A prefix holding ':' pages on as well.
		ListObjectsSummary timed = StratusClientAPI.listObjects(ListObjectsParams.builder().withBucketName("obj-list").withPrefix("at:10/").setNumberOfKeys(1).build());
		// Here the prefix is passed again together with the token, and the second page holds only
		// at:10/b.
		assertEquals(List.of("at:10/b"), keys(StratusClientAPI.listObjects(ListObjectsParams.builder().withBucketName("obj-list").withPrefix("at:10/")
				.withContinuationToken(timed.getContinuationToken()).build()).getObjectList()));
		// A key with no object, "none", is left out of the result rather than failing the call.
		assertEquals(List.of("docs/b", "img/x"), keys(StratusClientAPI.listObjectsByKeys("obj-list", List.of("docs/b", "img/x", "none"))));
	}

	@Test
	void copyRenameAndRenameByPrefix() throws Exception {
		bucket("obj-copy", false, false);
		bucket("obj-copy-to", false, false);
		write("obj-copy", "src.txt", CONTENT, new JSONObject().put("userMetadata", "color=blue;"));
		// The copy carries the source's user metadata, so color is blue at the destination.
		StratusClientAPI.copyObject(new JSONObject().put("sourceBucketName", "obj-copy").put("destBucketName", "obj-copy-to").put("key", "src.txt").put("copyTo", "dst.txt"));
		assertArrayEquals(CONTENT, read("obj-copy-to", "dst.txt"));
		assertEquals("blue", StratusClientAPI.headObject("obj-copy-to", "dst.txt", null).getString("color"));

		StratusClientAPI.renameObject("obj-copy", "src.txt", "moved.txt");
		assertFalse(StratusClientAPI.doesObjectExist("obj-copy", "src.txt", null));
		assertArrayEquals(CONTENT, read("obj-copy", "moved.txt"));
		// After the rename src.txt no longer exists, so renaming it again reports KEY_NOT_FOUND.
		assertEquals(ZOSException.ErrorCode.KEY_NOT_FOUND, code(() -> StratusClientAPI.renameObject("obj-copy", "src.txt", "again.txt")));

		write("obj-copy", "old/1.txt");
		write("obj-copy", "old/2.txt");
		// Each key starting with old/ gets new/ in place of that prefix, so old/1.txt becomes
		// new/1.txt.
		StratusClientAPI.renameObjectsByPrefix(new JSONObject().put("bucketName", "obj-copy").put("prefix", "old/").put("renameTo", "new/"));
		assertEquals(List.of("new/1.txt", "new/2.txt"), keys(StratusClientAPI.listObjects("obj-copy", new JSONObject().put("prefix", "new/"))));
		assertFalse(StratusClientAPI.doesObjectExist("obj-copy", "old/1.txt", null));
		assertArrayEquals(CONTENT, read("obj-copy", "new/1.txt"));
	}

	@Test
	void emptyKeyAndMissingBucketAreRefused() throws Exception {
		bucket("obj-refuse", false, false);
		// An empty key is refused as invalid input, before the bucket-not-found and key-not-found
		// cases that follow.
		assertEquals(ZOSException.ErrorCode.INVALID_PARAMS, code(() -> StratusClientAPI.createObject(new JSONObject().put("bucketName", "obj-refuse").put("key", ""))));
		assertEquals(ZOSException.ErrorCode.BUCKET_NOT_FOUND, code(() -> StratusClientAPI.createObject(new JSONObject().put("bucketName", "obj-none").put("key", "k"))));
		assertEquals(ZOSException.ErrorCode.BUCKET_NOT_FOUND, code(() -> StratusClientAPI.getObject(new JSONObject().put("bucketName", "obj-none").put("key", "k"))));
		assertEquals(ZOSException.ErrorCode.KEY_NOT_FOUND, code(() -> StratusClientAPI.getObject(new JSONObject().put("bucketName", "obj-refuse").put("key", "k"))));
		assertEquals(ZOSException.ErrorCode.KEY_NOT_FOUND, code(() -> StratusClientAPI.headObject("obj-refuse", "k", null)));
	}

	@Test
	void overwriteReplacesContentOnlyWhenAskedAndKeyRulesHold() throws Exception {
		bucket("obj-over", false, false);
		write("obj-over", "o.txt", CONTENT, new JSONObject().put("userMetadata", "color=blue;"));
		// Writing the same key again without overwrite fails with KEY_CONFLICT.
		assertEquals(ZOSException.ErrorCode.KEY_CONFLICT, code(() -> write("obj-over", "o.txt")));
		byte[] next = "replaced".getBytes(StandardCharsets.UTF_8);
		// overwrite replaces the content and overwriteUserMeta replaces the metadata, so color
		// becomes red.
		write("obj-over", "o.txt", next, new JSONObject().put("overwrite", true).put("userMetadata", "color=red;").put("overwriteUserMeta", true));
		assertArrayEquals(next, read("obj-over", "o.txt"));
		assertEquals("red", StratusClientAPI.headObject("obj-over", "o.txt", null).getString("color"));
		// Overwriting leaves a single object in the bucket, not a second entry.
		assertEquals(1, StratusClientAPI.listObjects("obj-over", null).size());
		write("obj-over", "p.txt");
		// Renaming onto a key that already exists is refused with KEY_CONFLICT.
		assertEquals(ZOSException.ErrorCode.KEY_CONFLICT, code(() -> StratusClientAPI.renameObject("obj-over", "p.txt", "o.txt")));
		// A TTL of 30 is refused with INVALID_TTL_VALUE.
		assertEquals(ZOSException.ErrorCode.INVALID_TTL_VALUE, code(() -> write("obj-over", "t.txt", CONTENT, new JSONObject().put("ttl", 30))));
		// Declaring 5 bytes and writing 1440 throws IOException, and no object is left under
		// len.txt; the exception message is shown if that check fails.
		IOException mismatch = assertThrows(IOException.class, () -> write("obj-over", "len.txt", CONTENT, new JSONObject().put("contentLength", 5)));
		assertFalse(StratusClientAPI.doesObjectExist("obj-over", "len.txt", null), mismatch.getMessage());
	}

	@Test
	void customerKeyEncryptionNeedsTheSameKeyToRead() throws Exception {
		bucket("obj-csk", false, false);
		write("obj-csk", "c.bin", CONTENT, new JSONObject().put("encryptionCSK", "my-own-key"));
		JSONObject get = new JSONObject().put("bucketName", "obj-csk").put("key", "c.bin");
		assertEquals(ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED, code(() -> StratusClientAPI.getObject(get)));
		// get.put changes the shared get object, so the next line replaces this decryptionCSK with
		// other-key.
		assertArrayEquals(CONTENT, StratusClientAPI.getObject(get.put("decryptionCSK", "my-own-key")).getObjectContent().readAllBytes());
		// A wrong key may fail at getObject or while reading, so any Exception is accepted.
		assertThrows(Exception.class, () -> StratusClientAPI.getObject(get.put("decryptionCSK", "other-key")).getObjectContent().readAllBytes());
		write("obj-csk", "raw.bin", CONTENT, new JSONObject().put("encryptionCSK", "my-own-key").put("compress", false));
		ByteArrayOutputStream slice = new ByteArrayOutputStream();
		// Range reads of a customer-key object need the same key, passed through
		// withDecryptionCSK.
		StratusClientAPI.rangeReadObject(RangeReadObject.builder().withBucketName("obj-csk").withKey("raw.bin").withRangeBegin(100).withRangeEnd(299)
				.withDecryptionCSK("my-own-key").build(), slice);
		assertArrayEquals(Arrays.copyOfRange(CONTENT, 100, 300), slice.toByteArray());
		// Giving both a customer key and an encryptionId in one request is refused with
		// FILE_ENCRYPTION_ERROR.
		assertEquals(ZOSException.ErrorCode.FILE_ENCRYPTION_ERROR,
				code(() -> write("obj-csk", "both.bin", CONTENT, new JSONObject().put("encryptionCSK", "k").put("encryptionId", 7L))));
	}

	@Test
	void versionedBucketKeepsEachVersionReadableAndRefusesRenames() throws Exception {
		bucket("obj-ver2", false, true);
		bucket("obj-unver", false, false);
		ZOSObject v1 = write("obj-ver2", "k.txt", "one".getBytes(StandardCharsets.UTF_8), new JSONObject());
		// In a versioned bucket a second write to the same key does not conflict; it adds a
		// version.
		ZOSObject v2 = write("obj-ver2", "k.txt", "two".getBytes(StandardCharsets.UTF_8), new JSONObject());
		List<VersionSummary> versions = StratusClientAPI.listKeyVersions(new JSONObject().put("bucketName", "obj-ver2").put("key", "k.txt"));
		// Versions are listed newest first, v2 then v1, and the first entry is marked latest.
		assertEquals(List.of(v2.getVersion(), v1.getVersion()), versions.stream().map(VersionSummary::getVersionId).collect(Collectors.toList()));
		assertTrue(versions.get(0).isLatest());
		// The two-argument form returns the version ids themselves as a list.
		assertEquals(List.of(v2.getVersion(), v1.getVersion()), StratusClientAPI.listKeyVersions("obj-ver2", "k.txt"));
		assertArrayEquals("two".getBytes(StandardCharsets.UTF_8), read("obj-ver2", "k.txt"));
		// Asking for v1 explicitly returns the older content "one", while a plain read returns
		// "two".
		ZOSObject old = StratusClientAPI.getObject(GetObjectParams.builder().setBucketName("obj-ver2").setKey("k.txt").setVersion(v1.getVersion()).build());
		assertArrayEquals("one".getBytes(StandardCharsets.UTF_8), old.getObjectContent().readAllBytes());
		assertTrue(StratusClientAPI.doesObjectExist("obj-ver2", "k.txt", v1.getVersion()));
		// In a versioned bucket, renaming a key and updating its user metadata are both refused as
		// INVALID_PARAMS.
		assertEquals(ZOSException.ErrorCode.INVALID_PARAMS, code(() -> StratusClientAPI.renameObject("obj-ver2", "k.txt", "z.txt")));
		assertEquals(ZOSException.ErrorCode.INVALID_PARAMS,
				code(() -> StratusClientAPI.updateUserMeta(new JSONObject().put("bucketName", "obj-ver2").put("key", "k.txt").put("userMetadata", "a=b;"))));
		write("obj-unver", "u.txt");
		assertEquals(ZOSException.ErrorCode.BUCKET_NOT_VERSIONED, code(() -> StratusClientAPI.listKeyVersions("obj-unver", "u.txt")));
		// Asking for a version in an unversioned bucket is refused even with a version id taken
		// from another bucket.
		assertEquals(ZOSException.ErrorCode.BUCKET_NOT_VERSIONED,
				code(() -> StratusClientAPI.headObject(new JSONObject().put("bucketName", "obj-unver").put("key", "u.txt").put("version", v1.getVersion()))));
	}
}
