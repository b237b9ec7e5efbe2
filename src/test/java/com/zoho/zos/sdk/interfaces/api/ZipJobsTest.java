/*
 * Checks the zip features of the client API: extracting a stored zip into objects, reading one
 * entry of a stored zip, and streaming several objects or container elements into a zip written to
 * the caller's OutputStream. zip() builds an archive in memory from alternating names and
 * contents. entries() reads an archive back into a sorted map of name to text, so whole archives
 * are compared regardless of entry order. Each test uses its own bucket on the shared host, which
 * is started once before all tests.
 */
package com.zoho.zos.sdk.interfaces.api;

import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.element.ZipElementsPayload;
import com.zoho.zos.commons.entity.object.ReadZipEntry;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.entity.object.ZipMultipleObjectsSummary;
import com.zoho.zos.commons.entity.object.ZipObjectsPayload;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.application.bulkop.BulkWriteParam;
import com.zoho.zos.sdk.application.bulkop.write.BulkWriteClient;
import com.zoho.zos.sdk.application.exception.ZOSException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class ZipJobsTest {

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	private static void bucket(String name) throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", name));
	}

	/**
	 * options is changed in place when bucketName and key are added, so callers pass a fresh
	 * JSONObject. Flags such as compress go through unchanged.
	 */
	private static void put(String bucket, String key, byte[] content, JSONObject options) throws Exception {
		ZOSObject object = StratusClientAPI.createObject(options.put("bucketName", bucket).put("key", key));
		try (OutputStream out = object.getObjectData()) {
			out.write(content);
		}
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Expects an even number of arguments: a name at i and its content at i+1. An odd count throws
	 * ArrayIndexOutOfBoundsException. The stream is closed before toByteArray so that the
	 * archive's central directory is written.
	 */
	private static byte[] zip(String... namesAndContents) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(bytes(namesAndContents[i + 1]));
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * readAllBytes on the ZipInputStream reads only the current entry. A repeated entry name would
	 * replace the earlier value in the map.
	 */
	private static Map<String, String> entries(byte[] zip) throws Exception {
		Map<String, String> entries = new TreeMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	private static String content(String bucket, String key) throws Exception {
		try (InputStream in = StratusClientAPI.getObject(new JSONObject().put("bucketName", bucket).put("key", key)).getObjectContent()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void extractZipObjectIntoObjectsUnderItsPrefix() throws Exception {
		bucket("zip-extract");
		put("zip-extract", "bundle.zip", zip("a.txt", "alpha", "docs/b.json", "{\"b\":1}"), new JSONObject());
		// The prefix "out/" goes in front of each entry name, including nested paths such as
		// docs/b.json. The source zip remains afterwards.
		StratusClientAPI.extractZipObject(new JSONObject().put("bucketName", "zip-extract").put("key", "bundle.zip").put("prefix", "out/"));

		List<ZOSObject> extracted = StratusClientAPI.listObjects("zip-extract", new JSONObject().put("prefix", "out/"));
		assertEquals(List.of("out/a.txt", "out/docs/b.json"), extracted.stream().map(ZOSObject::getKey).sorted().collect(Collectors.toList()));
		assertEquals("alpha", content("zip-extract", "out/a.txt"));
		assertEquals("{\"b\":1}", content("zip-extract", "out/docs/b.json"));
		assertTrue(StratusClientAPI.doesObjectExist("zip-extract", "bundle.zip", null));
	}

	@Test
	void extractStoppedByABadEntryNameKeepsTheZip() throws Exception {
		bucket("zip-extract-bad");
		// The name "bad|name.txt" makes the whole extraction throw. The test then checks that the
		// zip's bytes are unchanged and that no object exists under the bad name.
		byte[] zip = zip("good.txt", "fine", "bad|name.txt", "refused");
		put("zip-extract-bad", "bundle.zip", zip, new JSONObject());
		assertThrows(ZOSException.class, () -> StratusClientAPI.extractZipObject(new JSONObject().put("bucketName", "zip-extract-bad").put("key", "bundle.zip")));
		try (InputStream in = StratusClientAPI.getObject(new JSONObject().put("bucketName", "zip-extract-bad").put("key", "bundle.zip")).getObjectContent()) {
			assertArrayEquals(zip, in.readAllBytes());
		}
		assertFalse(StratusClientAPI.doesObjectExist("zip-extract-bad", "bad|name.txt", null));
	}

	@Test
	void readOneEntryOfAStoredZipAndRefuseACompressedOne() throws Exception {
		bucket("zip-entry");
		// With encryption off, the two objects differ only in the compress option. The plain one
		// serves a single entry; the packed one is refused with OBJECT_IS_COMPRESSED.
		StratusClientAPI.disableDefaultEncryption("zip-entry");
		byte[] zip = zip("one.txt", "first", "two.txt", "second");
		put("zip-entry", "plain.zip", zip, new JSONObject().put("compress", false));
		put("zip-entry", "packed.zip", zip, new JSONObject());

		try (InputStream in = StratusClientAPI.extractZipEntry(ReadZipEntry.builder().withBucketName("zip-entry").withKey("plain.zip")
				.withEntryName("two.txt").build())) {
			assertEquals("second", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		ZOSException packed = assertThrows(ZOSException.class, () -> StratusClientAPI.extractZipEntry(ReadZipEntry.builder()
				.withBucketName("zip-entry").withKey("packed.zip").withEntryName("two.txt").build()));
		assertEquals(ZOSException.ErrorCode.OBJECT_IS_COMPRESSED, packed.getErrorCode());
	}

	@Test
	void zipSeveralObjectsByKeyAndPrefix() throws Exception {
		bucket("zip-many");
		put("zip-many", "top.txt", bytes("top"), new JSONObject());
		put("zip-many", "pics/1.txt", bytes("one"), new JSONObject());
		put("zip-many", "pics/2.txt", bytes("two"), new JSONObject());
		put("zip-many", "other.txt", bytes("other"), new JSONObject());

		// "objects" names single keys and "prefix" is an array of prefixes. other.txt matches
		// neither, so it is left out of the archive.
		JSONObject payload = new JSONObject().put("bucketName", "zip-many")
				.put("objects", new JSONArray().put(new JSONObject().put("key", "top.txt"))).put("prefix", new JSONArray().put("pics/"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StratusClientAPI.zipMultipleObjects(new ZipObjectsPayload.Builder(payload).build(), out);
		assertEquals(Map.of("top.txt", "top", "pics/1.txt", "one", "pics/2.txt", "two"), entries(out.toByteArray()));
	}

	@Test
	void zipTopVersionsOrEveryVersionOfAVersionedBucket() throws Exception {
		bucket("zip-versions");
		StratusClientAPI.enableVersioning("zip-versions");
		put("zip-versions", "a.txt", bytes("old"), new JSONObject());
		put("zip-versions", "a.txt", bytes("new"), new JSONObject());
		put("zip-versions", "b.txt", bytes("bee"), new JSONObject());

		ByteArrayOutputStream top = new ByteArrayOutputStream();
		// Without "include", only the latest version of each key goes in. With "*", every version
		// goes in, and the a.txt entries get names starting "a.txt-". The test checks only that
		// prefix and the two contents.
		StratusClientAPI.zipMultipleObjectsWithToken(new ZipObjectsPayload.Builder(new JSONObject().put("bucketName", "zip-versions")).build(), top);
		assertEquals(Map.of("a.txt", "new", "b.txt", "bee"), entries(top.toByteArray()));

		ByteArrayOutputStream every = new ByteArrayOutputStream();
		StratusClientAPI.zipMultipleObjectsWithToken(new ZipObjectsPayload.Builder(new JSONObject().put("bucketName", "zip-versions")
				.put("include", "*")).build(), every);
		Map<String, String> entries = entries(every.toByteArray());
		assertEquals(3, entries.size());
		assertEquals(List.of("new", "old"), entries.entrySet().stream().filter(e -> e.getKey().startsWith("a.txt-"))
				.map(Map.Entry::getValue).sorted().collect(Collectors.toList()));
	}

	@Test
	void zipWithContinuationTokenAcrossTwoCalls() throws Exception {
		// one zip holds at most 500 entries, so 501 objects need two calls
		bucket("zip-token");
		// The bulk client creates all 501 objects in one commit. The keys run from f000.txt to
		// f500.txt, zero-padded, so f500.txt is the last of them.
		BulkWriteClient<ZOSObject> client = StratusClientAPI.getObjectBulkWriteClient(BulkWriteParam.builder()
				.withBucket(StratusClientAPI.headBucket("zip-token")).withBulkWriteListener(new BulkWriteJobsTest.Listener<>()).build());
		for (int i = 0; i < 501; i++) {
			try (ZOSOutputStream out = client.createEntity(new JSONObject().put("key", String.format("f%03d.txt", i))).getObjectData()) {
				out.write(bytes("n" + i));
			}
		}
		client.commit();
		client.close();

		JSONObject payload = new JSONObject().put("bucketName", "zip-token").put("prefix", new JSONArray().put("f"));
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		ZipMultipleObjectsSummary one = StratusClientAPI.zipMultipleObjectsWithToken(new ZipObjectsPayload.Builder(payload).build(), first);
		// The first call returns a non-empty token. The second call, given that token, returns ""
		// to show nothing is left. 500 entries plus 1 entry make the full 501.
		assertFalse(one.getNextContinuationToken().isEmpty());
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		ZipMultipleObjectsSummary two = StratusClientAPI.zipMultipleObjectsWithToken(
				new ZipObjectsPayload.Builder(payload).setContinuationToken(one.getNextContinuationToken()).build(), second);
		assertEquals("", two.getNextContinuationToken());

		Map<String, String> firstEntries = entries(first.toByteArray());
		Map<String, String> secondEntries = entries(second.toByteArray());
		assertEquals(500, firstEntries.size());
		assertEquals(1, secondEntries.size());
		Map<String, String> all = new TreeMap<>(firstEntries);
		all.putAll(secondEntries);
		assertEquals(501, all.size());
		assertEquals("n500", all.get("f500.txt"));
	}

	@Test
	void zipSeveralElementsOfAContainer() throws Exception {
		bucket("zip-elements");
		JSONObject container = new JSONObject().put("bucketName", "zip-elements").put("containerName", "box");
		StratusClientAPI.createContainer(container);
		for (String name : List.of("x.txt", "y.txt", "z.txt")) {
			// A fresh copy of the container JSON is made for each element, so putting elementName
			// never changes the shared container object.
			try (OutputStream out = StratusClientAPI.createElement(new JSONObject(container.toString()).put("elementName", name)).getElementData()) {
				out.write(bytes("element " + name));
			}
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		StratusClientAPI.zipMultipleElements(new ZipElementsPayload.Builder(
				new JSONObject().put("bucketName", "zip-elements").put("container", "box")).build(), all);
		assertEquals(Map.of("x.txt", "element x.txt", "y.txt", "element y.txt", "z.txt", "element z.txt"), entries(all.toByteArray()));

		ByteArrayOutputStream some = new ByteArrayOutputStream();
		// "elements" limits the archive to the named elements; without it, the whole container is
		// zipped.
		StratusClientAPI.zipMultipleElements(new ZipElementsPayload.Builder(new JSONObject().put("bucketName", "zip-elements")
				.put("container", "box").put("elements", new JSONArray().put("y.txt"))).build(), some);
		assertEquals(Map.of("y.txt", "element y.txt"), entries(some.toByteArray()));
	}
}
