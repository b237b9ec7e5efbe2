/*
 * Exercises the zip servlet, which answers a serialized ZipPayLoad listing the metadata messages
 * of the objects and prefixes a request names, paged by start index and last index. put() stores
 * real objects through the client API, and request() builds a payload. answer() posts the payload,
 * requires status 200 and deserializes the reply; keys() reduces a reply to its object keys in
 * order. Each test creates its own bucket.
 */
package com.zoho.zos.sdk.interfaces.servlet;

import com.zoho.stratus.bridge.MetadataMessage;
import com.zoho.stratus.bridge.ObjectVersion;
import com.zoho.stratus.bridge.ZipPayLoad;
import com.zoho.stratus.bridge.ZipPayLoadSerializer;
import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static com.zoho.zos.sdk.interfaces.servlet.StorageServerCalls.post;
import static org.junit.jupiter.api.Assertions.*;

class ZipServletJobsTest {

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
		StorageServerCalls.useTestHandler();
	}

	private static String put(String bucket, String key) throws Exception {
		ZOSObject object = StratusClientAPI.createObject(new JSONObject().put("bucketName", bucket).put("key", key));
		try (ZOSOutputStream out = object.getObjectData()) {
			// The content is "content of " plus the key, so its length is known to the test: 16
			// bytes for a.txt.
			out.write(("content of " + key).getBytes(StandardCharsets.UTF_8));
		}
		return object.getVersion();
	}

	/**
	 * The count argument goes into lastIndex. The before-timestamp is one minute ahead, so objects
	 * written just now fall before it.
	 */
	private static ZipPayLoad request(int start, int count, List<ObjectVersion> objects, List<String> prefixes) {
		ZipPayLoad payload = new ZipPayLoad();
		payload.setObjects(objects);
		payload.setPrefixes(prefixes);
		payload.setStartIndex(start);
		payload.setLastIndex(count);
		payload.setBeforeTimeStamp(System.currentTimeMillis() + 60_000);
		return payload;
	}

	private static HttpResponse<byte[]> zip(String bucket, ZipPayLoad payload) throws Exception {
		return post("zip", ZipPayLoadSerializer.serialize(payload), "x-bucket", bucket, "x-zuid", "7");
	}

	private static ZipPayLoad answer(String bucket, ZipPayLoad payload) throws Exception {
		HttpResponse<byte[]> response = zip(bucket, payload);
		assertEquals(200, response.statusCode());
		return ZipPayLoadSerializer.deserialize(response.body());
	}

	private static List<String> keys(ZipPayLoad answer) {
		return answer.getMetadataMessages().stream().map(MetadataMessage::getKey).toList();
	}

	@Test
	void zipAnswersTheMessagesOfTheNamedObjectsAndPrefixes() throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "srv-zip").put("defaultEncryption", true));
		for (String key : List.of("a.txt", "b.txt", "docs/c.txt", "docs/d.txt")) {
			put("srv-zip", key);
		}
		List<ObjectVersion> ab = List.of(new ObjectVersion("a.txt", ""), new ObjectVersion("b.txt", ""));
		ZipPayLoad named = answer("srv-zip", request(0, 10, ab, null));
		assertEquals(List.of("a.txt", "b.txt"), keys(named));
		// The reply's last index is where the next page would begin: 2, after both named objects.
		assertEquals(2, named.getLastIndex());
		MetadataMessage first = named.getMetadataMessages().get(0);
		// 11 bytes for "content of " plus 5 for "a.txt" gives 16.
		assertEquals("a.txt".length() + "content of ".length(), first.getContentLength());
		// The bucket was created with default encryption on, so its objects report SSE_ZOS and
		// encryption id 1.
		assertEquals(EncryptionType.SSE_ZOS.getType(), first.getEncryptionType());
		assertEquals(1L, first.getEncryptionId());

		assertEquals(List.of("docs/c.txt", "docs/d.txt"), keys(answer("srv-zip", request(0, 10, null, List.of("docs/")))));
		// A window starting at index 1 with a count of 1 gives only b.txt, and the last index is
		// still 2.
		ZipPayLoad window = answer("srv-zip", request(1, 1, ab, null));
		assertEquals(List.of("b.txt"), keys(window));
		assertEquals(2, window.getLastIndex());
		// A bucket that was never created gives 404.
		assertEquals(404, zip("srv-zip-none", request(0, 10, ab, null)).statusCode());
	}

	@Test
	void zipTopVersionsTakesOnlyTheNewestVersionOfAKey() throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "srv-zipv").put("versioned", true));
		put("srv-zipv", "doc");
		Thread.sleep(5);
		String newest = put("srv-zipv", "doc");
		ZipPayLoad all = request(0, 10, List.of(new ObjectVersion("doc", "")), null);
		// Without zipTopVersions, both versions of doc are listed.
		assertEquals(2, answer("srv-zipv", all).getMetadataMessages().size());
		// The same payload is posted again with only the flag changed.
		all.setZipTopVersions(true);
		ZipPayLoad top = answer("srv-zipv", all);
		assertEquals(1, top.getMetadataMessages().size());
		assertEquals(newest, top.getMetadataMessages().get(0).getVersionId());
		// The older version passed over counts, so the next page does not begin with it.
		assertEquals(2, top.getLastIndex());
	}
}
