/*
 * Exercises the storage-server metadata endpoint end to end. Each test first creates buckets,
 * objects or container elements through StratusClientAPI. It then sends header-only GET requests
 * that name an x-operation and checks the answer: a serialized MetadataMessage, a container
 * payload, or just a status code. The upload tests go on to POST the answered message back, filled
 * in with block id, length and user metadata, and then read the saved object through the API to
 * confirm it. Each test uses its own bucket names, so no test reads another's data.
 */
package com.zoho.zos.sdk.interfaces.servlet;

import com.zoho.stratus.bridge.ContainerPayloadSerializer;
import com.zoho.stratus.bridge.MessageSerializer;
import com.zoho.stratus.bridge.MetadataMessage;
import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.element.ZOSElement;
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

import static com.zoho.zos.sdk.interfaces.servlet.StorageServerCalls.get;
import static com.zoho.zos.sdk.interfaces.servlet.StorageServerCalls.post;
import static org.junit.jupiter.api.Assertions.*;

class ObjectServletJobsTest {

	/**
	 * Payload written into every object and element; answered content lengths are compared against
	 * its UTF-8 byte length, 15.
	 */
	private static final byte[] CONTENT = "servlet content".getBytes(StandardCharsets.UTF_8);

	/**
	 * Runs once for the class, before any request: the host must be started and the test handler
	 * installed, or the servlet refuses every call, as ServletAuthorizationTest shows.
	 */
	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
		StorageServerCalls.useTestHandler();
	}

	/**
	 * Creates the object record, then writes CONTENT through its output stream; the stream is
	 * closed before returning, so callers query the object only after its data is written.
	 */
	private static ZOSObject put(String bucket, String key) throws Exception {
		ZOSObject object = StratusClientAPI.createObject(new JSONObject().put("bucketName", bucket).put("key", key));
		try (ZOSOutputStream out = object.getObjectData()) {
			out.write(CONTENT);
		}
		return object;
	}

	/**
	 * Checks that the answer succeeded before decoding it: status 200 and the x-zos-meta-proto
	 * content type. A missing header compares as an empty string, so the assertion fails instead
	 * of throwing. Only then is the body deserialized.
	 */
	private static MetadataMessage message(HttpResponse<byte[]> response) throws Exception {
		assertEquals(200, response.statusCode());
		assertEquals("application/x-zos-meta-proto", response.headers().firstValue("content-type").orElse(""));
		return MessageSerializer.deserialize(response.body());
	}

	@Test
	void headBucketAnswersTheBucketIds() throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "srv-head"));
		ZOSBucket bucket = StratusClientAPI.headBucket("srv-head");
		// The answered ids must match the bucket as read through the API, and a bucket that
		// doesn't exist gets 404.
		MetadataMessage message = message(get("x-operation", "head_bucket", "x-bucket", "srv-head", "x-zuid", "7"));
		assertEquals("srv-head", message.getBucketName());
		assertEquals(bucket.getBucketId(), message.getBucketId());
		assertEquals(bucket.getId(), message.getZosbId());
		assertEquals(bucket.getGuid(), message.getBucketGUID());
		assertEquals(404, get("x-operation", "head_bucket", "x-bucket", "srv-none", "x-zuid", "7").statusCode());
	}

	@Test
	void downloadAndHeadObjectAnswerTheObjectOr404() throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "srv-down"));
		ZOSObject object = put("srv-down", "docs/a.txt");
		// Download and head_object answer the same metadata for an existing key, including a block
		// id.
		for (String operation : List.of("download", "head_object")) {
			MetadataMessage message = message(get("x-operation", operation, "x-bucket", "srv-down", "x-key", "docs/a.txt", "x-zuid", "7"));
			assertEquals("docs/a.txt", message.getKey());
			assertEquals(object.getId(), message.getObjectId());
			assertEquals(CONTENT.length, message.getContentLength());
			assertNotNull(message.getBlockId());
		}
		// The key may instead arrive Base64-encoded in x-key-encoded; the answer must carry the
		// decoded key. A missing key and a missing bucket both give 404.
		String encoded = java.util.Base64.getEncoder().encodeToString("docs/a.txt".getBytes(StandardCharsets.UTF_8));
		assertEquals("docs/a.txt", message(get("x-operation", "download", "x-bucket", "srv-down", "x-key-encoded", encoded, "x-zuid", "7")).getKey());
		assertEquals(404, get("x-operation", "download", "x-bucket", "srv-down", "x-key", "missing", "x-zuid", "7").statusCode());
		assertEquals(404, get("x-operation", "download", "x-bucket", "srv-none", "x-key", "docs/a.txt", "x-zuid", "7").statusCode());
	}

	@Test
	void downloadFromEncryptedBucketCarriesTheKeyOfTheDataspace() throws Exception {
		// The bucket is created with default encryption, so the download answer must name SSE_ZOS
		// and carry an encryption id and a non-null KMS refresh token.
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "srv-enc").put("defaultEncryption", true));
		put("srv-enc", "secret.bin");
		MetadataMessage message = message(get("x-operation", "download", "x-bucket", "srv-enc", "x-key", "secret.bin", "x-zuid", "7"));
		assertEquals(EncryptionType.SSE_ZOS.getType(), message.getEncryptionType());
		assertEquals(1L, message.getEncryptionId());
		assertNotNull(message.getKmsRefreshToken());
	}

	@Test
	void uploadAnswersNewIdsAndPostSavesTheObjectWithItsUserMetadata() throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "srv-up").put("defaultEncryption", false));
		// Upload on an unversioned bucket answers the key, version "NV", a positive reserved
		// object id and no encryption.
		MetadataMessage message = message(get("x-operation", "upload", "x-bucket", "srv-up", "x-key", "new.txt", "x-zuid", "7"));
		assertEquals("new.txt", message.getKey());
		assertEquals("NV", message.getVersionId());
		assertTrue(message.getObjectId() > 0);
		assertEquals(EncryptionType.NONE.getType(), message.getEncryptionType());

		// The client fills the message with what it wrote: block id, length, type and user
		// metadata in key=value; form. The POST saves the object under the reserved id, with the
		// x-zuid "7" as uploader and "color=blue;" parsed into a color entry. A later download
		// echoes the raw string back.
		message.setBlockId("block-1");
		message.setContentLength(42);
		message.setContentType("text/plain");
		message.setNewUserMetadata("color=blue;");
		assertEquals(200, post("object", MessageSerializer.serialize(message), "x-operation", "upload", "x-zuid", "7").statusCode());
		ZOSObject saved = StratusClientAPI.headObject(new JSONObject().put("bucketName", "srv-up").put("key", "new.txt").put("retrieveMeta", true));
		assertEquals(message.getObjectId(), saved.getId());
		assertEquals(42, saved.getContentLength());
		assertEquals("7", saved.getUploadedBy());
		assertEquals("blue", saved.getUserMetadata().getString("color"));
		assertEquals("color=blue;", message(get("x-operation", "download", "x-bucket", "srv-up", "x-key", "new.txt", "x-zuid", "7")).getUserMetadata());

		// Once the key exists, a plain upload is refused with 409. With x-overwrite=true the
		// answer is an overwrite message that reuses the existing object id.
		assertEquals(409, get("x-operation", "upload", "x-bucket", "srv-up", "x-key", "new.txt", "x-zuid", "7").statusCode());
		MetadataMessage overwrite = message(get("x-operation", "upload", "x-bucket", "srv-up", "x-key", "new.txt", "x-overwrite", "true", "x-zuid", "7"));
		assertTrue(overwrite.isOverwrite());
		assertEquals(saved.getId(), overwrite.getObjectId());
		overwrite.setContentLength(64);
		overwrite.setNewUserMetadata("color=red;");
		// With overwrite-user-meta set, posting the overwrite replaces both the length (64) and
		// the color (now red), as checked below. An upload to an unknown bucket still gives 404.
		assertEquals(200, post("object", MessageSerializer.serialize(overwrite), "x-operation", "upload", "overwrite-user-meta", "true", "x-zuid", "7").statusCode());
		ZOSObject replaced = StratusClientAPI.headObject(new JSONObject().put("bucketName", "srv-up").put("key", "new.txt").put("retrieveMeta", true));
		assertEquals(64, replaced.getContentLength());
		assertEquals("red", replaced.getUserMetadata().getString("color"));
		assertEquals(404, get("x-operation", "upload", "x-bucket", "srv-none", "x-key", "new.txt", "x-zuid", "7").statusCode());
	}

	@Test
	void uploadToAVersionedBucketAnswersANewVersionEachTime() throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "srv-upv").put("versioned", true));
		// In a versioned bucket each upload request answers a fresh object id and a lowercase
		// version id. The second upload is not an overwrite, and both versions exist after
		// posting.
		MetadataMessage first = message(get("x-operation", "upload", "x-bucket", "srv-upv", "x-key", "doc", "x-zuid", "7"));
		first.setBlockId("block-v1");
		assertEquals(200, post("object", MessageSerializer.serialize(first), "x-operation", "upload", "x-zuid", "7").statusCode());
		MetadataMessage second = message(get("x-operation", "upload", "x-bucket", "srv-upv", "x-key", "doc", "x-zuid", "7"));
		assertFalse(second.isOverwrite());
		assertNotEquals(first.getObjectId(), second.getObjectId());
		assertNotEquals(first.getVersionId(), second.getVersionId());
		assertEquals(second.getVersionId().toLowerCase(), second.getVersionId());
		second.setBlockId("block-v2");
		// A POST with no x-operation is an upload too.
		assertEquals(200, post("object", MessageSerializer.serialize(second), "x-zuid", "7").statusCode());
		assertTrue(StratusClientAPI.doesObjectExist("srv-upv", "doc", first.getVersionId()));
		assertTrue(StratusClientAPI.doesObjectExist("srv-upv", "doc", second.getVersionId()));
	}

	@Test
	void elementAndContainerOperationsAnswerTheirMessages() throws Exception {
		// Builds a container holding one element. inBox gathers the headers that every container
		// request below shares: bucket, container name, the container's current version id, and
		// zuid.
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "srv-ctr"));
		JSONObject box = new JSONObject().put("bucketName", "srv-ctr").put("containerName", "box");
		StratusClientAPI.createContainer(box);
		ZOSElement element = StratusClientAPI.createElement(new JSONObject(box.toString()).put("elementName", "one.txt").put("contentLength", CONTENT.length));
		try (ZOSOutputStream out = element.getElementData()) {
			out.write(CONTENT);
		}
		String version = StratusClientAPI.getContainer(box).getVersionId();
		String[] inBox = {"x-bucket", "srv-ctr", "x-container-name", "box", "x-container-version", version, "x-zuid", "7"};

		MetadataMessage got = message(get(with(inBox, "x-operation", "get_element", "x-element-name", "one.txt")));
		assertEquals("one.txt", got.getKey());
		assertEquals(element.getElementId(), got.getObjectId());
		assertEquals(CONTENT.length, got.getContentLength());
		assertEquals(404, get(with(inBox, "x-operation", "get_element", "x-element-name", "none.txt")).statusCode());

		// get_container answers a container payload, not a single message. It is therefore checked
		// by status and decoded with ContainerPayloadSerializer instead of message().
		HttpResponse<byte[]> listed = get(with(inBox, "x-operation", "get_container"));
		assertEquals(200, listed.statusCode());
		assertEquals(List.of("one.txt"), ContainerPayloadSerializer.deserialize(listed.body()).getMetadataMessages().stream().map(MetadataMessage::getKey).toList());

		// add_element answers a message naming the new element and its container. An existing
		// element name gets 409 and an unknown container gets 404.
		MetadataMessage add = message(get(with(inBox, "x-operation", "add_element", "x-element-name", "two.txt")));
		assertEquals("two.txt", add.getElementName());
		assertEquals("box", add.getContainerName());
		assertEquals(409, get(with(inBox, "x-operation", "add_element", "x-element-name", "one.txt")).statusCode());
		assertEquals(404, get("x-operation", "add_element", "x-bucket", "srv-ctr", "x-container-name", "nobox", "x-container-version", version,
				"x-element-name", "two.txt", "x-zuid", "7").statusCode());

		// Posting each answered add_element message back stores the element. three.txt's size then
		// equals the length set for it, 9. The names are sorted before comparing because the
		// listing order isn't asserted.
		for (String name : List.of("two.txt", "three.txt")) {
			MetadataMessage added = message(get(with(inBox, "x-operation", "add_element", "x-element-name", name)));
			added.setBlockId("block-" + name);
			added.setContentLength(name.length());
			assertEquals(200, post("object", MessageSerializer.serialize(added), "x-operation", "add_element", "x-zuid", "7").statusCode());
		}
		assertEquals("three.txt".length(), StratusClientAPI.headElement(new JSONObject(box.toString()).put("elementName", "three.txt")).getSize());
		assertEquals(List.of("one.txt", "three.txt", "two.txt"), StratusClientAPI.listElements(box).stream().map(ZOSElement::getElementName).sorted().toList());

		// The listing tells each element's own encryption, not the bucket's current default.
		StratusClientAPI.disableDefaultEncryption("srv-ctr");
		// Picks one.txt out of the fresh listing; orElseThrow fails the test if it is absent.
		MetadataMessage one = ContainerPayloadSerializer.deserialize(get(with(inBox, "x-operation", "get_container")).body()).getMetadataMessages().stream()
				.filter(m -> m.getKey().equals("one.txt")).findFirst().orElseThrow();
		assertEquals(EncryptionType.SSE_ZOS.getType(), one.getEncryptionType());
	}

	/**
	 * Appends extra header pairs to a shared base without changing the base: copyOf makes a longer
	 * copy, and arraycopy fills its tail. For example, the 8-entry inBox plus 4 extras gives a
	 * 12-entry array.
	 */
	private static String[] with(String[] base, String... more) {
		String[] all = java.util.Arrays.copyOf(base, base.length + more.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}
}
