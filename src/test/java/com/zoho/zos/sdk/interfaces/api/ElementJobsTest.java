/*
 * Exercises the element operations of StratusClientAPI against a host started once for the class,
 * and each test works in a bucket whose name no other test uses. Requests are JSON objects built
 * by info(), or builder params for move, purge, combine, TTL and versioned reads. Content goes in
 * through the stream that createElement, updateElement or replaceElement returns, and write()
 * closes that stream before any read. Reads through content() first look up the container's
 * current version id, then fetch the element at that version. Tests check content, sorted name
 * listings and the ZOSException error codes for duplicates, missing names, bad names, unversioned
 * buckets, multiple container versions, customer keys and short TTLs.
 */
package com.zoho.zos.sdk.interfaces.api;

import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.element.CombineAllElementsParams;
import com.zoho.zos.commons.entity.element.GetElementParams;
import com.zoho.zos.commons.entity.element.UpdateElementTTLParams;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.request.MoveElementParams;
import com.zoho.zos.sdk.application.request.PurgeElementParams;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ElementJobsTest {

	@BeforeAll
	static void start() throws Exception {
		// JUnit runs this once for the class, before any test method, so every test below shares
		// the one host.
		TestHost.start();
	}

	/**
	 * JSONObject.put returns the same object, so callers chain more fields onto the result, as
	 * contentLength, renameTo or containerVersion.
	 */
	private static JSONObject info(String bucket, String container) {
		return new JSONObject().put("bucketName", bucket).put("containerName", container);
	}

	/**
	 * Same container fields as the two-argument form, plus elementName, so element calls name the
	 * element on top of its container.
	 */
	private static JSONObject info(String bucket, String container, String element) {
		return info(bucket, container).put("elementName", element);
	}

	/**
	 * Versioning is enabled on the bucket before its single container is created. The bucket name
	 * is returned so a test can keep it in one variable and reuse it for every later call.
	 */
	private static String bucketWithContainer(String name, boolean versioned, String container) throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", name));
		if (versioned) {
			StratusClientAPI.enableVersioning(name);
		}
		StratusClientAPI.createContainer(info(name, container));
		return name;
	}

	/**
	 * Try-with-resources closes the element's output stream before returning, and tests read
	 * content back only after this has happened.
	 */
	private static ZOSElement write(ZOSElement element, String content) throws Exception {
		try (ZOSOutputStream out = element.getElementData()) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return element;
	}

	private static ZOSElement create(String bucket, String container, String name, String content) throws Exception {
		// contentLength is the String length in chars, which equals the UTF-8 byte count only for
		// ASCII text; every string these tests pass is ASCII, for example 13 for "hello element".
		return write(StratusClientAPI.createElement(info(bucket, container, name).put("contentLength", content.length())), content);
	}

	/**
	 * Reads the stream to its end as UTF-8 and closes it, including when reading throws.
	 */
	private static String read(InputStream in) throws Exception {
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String content(String bucket, String container, String name) throws Exception {
		// Fetching the container's version id first lets the builder form of getElement be used,
		// which needs an explicit container version, alongside the JSON form used elsewhere.
		String version = StratusClientAPI.getContainer(info(bucket, container)).getVersionId();
		return read(StratusClientAPI.getElement(GetElementParams.builder().setBucketName(bucket).setContainerName(container)
				.setContainerVersion(version).setElementName(name).build()).getElementContent());
	}

	private static List<String> names(String bucket, String container) throws Exception {
		// Names are sorted so assertions do not depend on the order listElements returns them in.
		return StratusClientAPI.listElements(info(bucket, container)).stream().map(ZOSElement::getElementName).sorted().toList();
	}

	@Test
	void createElementAndReadItBack() throws Exception {
		String b = bucketWithContainer("ctr-el-create", false, "box");
		create(b, "box", "a.txt", "hello element");
		assertEquals("hello element", content(b, "box", "a.txt"));
		// The second create names an element that already exists, so it fails before any content
		// stream is handed out.
		ZOSException dup = assertThrows(ZOSException.class, () -> StratusClientAPI.createElement(info(b, "box", "a.txt")));
		assertEquals(ZOSException.ErrorCode.ELEMENT_ALREADY_EXISTS, dup.getErrorCode());
	}

	@Test
	void getElementByJsonAndHeadElement() throws Exception {
		String b = bucketWithContainer("ctr-el-get", false, "box");
		create(b, "box", "a.txt", "abc");
		assertEquals("abc", read(StratusClientAPI.getElement(info(b, "box", "a.txt")).getElementContent()));
		ZOSElement head = StratusClientAPI.headElement(info(b, "box", "a.txt"));
		assertEquals("a.txt", head.getElementName());
		// Size is the byte count of the stored content, 3 for "abc".
		assertEquals(3, head.getSize());
		ZOSException missing = assertThrows(ZOSException.class, () -> StratusClientAPI.headElement(info(b, "box", "none.txt")));
		assertEquals(ZOSException.ErrorCode.ELEMENT_NOT_FOUND, missing.getErrorCode());
	}

	@Test
	void updateElementInAVersionedBucket() throws Exception {
		String b = bucketWithContainer("ctr-el-update", true, "box");
		ZOSElement first = create(b, "box", "a.txt", "one");
		// In a versioned bucket the update gets a new version id, while the listing still shows a
		// single name, a.txt.
		ZOSElement second = write(StratusClientAPI.updateElement(info(b, "box", "a.txt").put("contentLength", 3)), "two");
		assertNotEquals(first.getVersionId(), second.getVersionId());
		assertEquals("two", content(b, "box", "a.txt"));
		assertEquals(List.of("a.txt"), names(b, "box"));
	}

	@Test
	void replaceElementOverwritesTheContent() throws Exception {
		String b = bucketWithContainer("ctr-el-replace", false, "box");
		ZOSElement first = create(b, "box", "a.txt", "old content");
		write(StratusClientAPI.replaceElement(info(b, "box", "a.txt").put("contentLength", 3)), "new");
		assertEquals("new", content(b, "box", "a.txt"));
		// Replace keeps the element's id and changes only its content.
		assertEquals(first.getElementId(), StratusClientAPI.headElement(info(b, "box", "a.txt")).getElementId());
		ZOSException missing = assertThrows(ZOSException.class, () -> StratusClientAPI.replaceElement(info(b, "box", "none.txt")));
		assertEquals(ZOSException.ErrorCode.ELEMENT_NOT_FOUND, missing.getErrorCode());
		// Replacing with compress false still reads back the same five bytes of "plain".
		write(StratusClientAPI.replaceElement(info(b, "box", "a.txt").put("contentLength", 5).put("compress", false)), "plain");
		assertEquals("plain", content(b, "box", "a.txt"));
	}

	@Test
	void renameElement() throws Exception {
		String b = bucketWithContainer("ctr-el-rename", false, "box");
		create(b, "box", "a.txt", "abc");
		StratusClientAPI.renameElement(info(b, "box", "a.txt").put("renameTo", "b.txt"));
		assertEquals(List.of("b.txt"), names(b, "box"));
		assertEquals("abc", content(b, "box", "b.txt"));
		// After the rename the old name no longer resolves, so renaming it again reports
		// ELEMENT_NOT_FOUND.
		ZOSException missing = assertThrows(ZOSException.class, () -> StratusClientAPI.renameElement(info(b, "box", "a.txt").put("renameTo", "c.txt")));
		assertEquals(ZOSException.ErrorCode.ELEMENT_NOT_FOUND, missing.getErrorCode());
	}

	@Test
	void moveElementToAnotherContainer() throws Exception {
		String b = bucketWithContainer("ctr-el-move", false, "from");
		// The destination container must exist before the move; the source container is left empty
		// afterwards.
		StratusClientAPI.createContainer(info(b, "to"));
		create(b, "from", "a.txt", "moving");
		StratusClientAPI.moveElement(MoveElementParams.builder().setBucketName(b).setSourceContainerName("from")
				.setDestinationContainerName("to").setElementName("a.txt").build());
		assertEquals(List.of(), names(b, "from"));
		assertEquals(List.of("a.txt"), names(b, "to"));
		assertEquals("moving", content(b, "to", "a.txt"));
	}

	@Test
	void removeElement() throws Exception {
		String b = bucketWithContainer("ctr-el-remove", false, "box");
		create(b, "box", "a.txt", "abc");
		create(b, "box", "b.txt", "def");
		StratusClientAPI.removeElement(info(b, "box", "a.txt"));
		assertEquals(List.of("b.txt"), names(b, "box"));
		ZOSException gone = assertThrows(ZOSException.class, () -> StratusClientAPI.headElement(info(b, "box", "a.txt")));
		assertEquals(ZOSException.ErrorCode.ELEMENT_NOT_FOUND, gone.getErrorCode());
	}

	@Test
	void purgeElements() throws Exception {
		String b = bucketWithContainer("ctr-el-purge", false, "box");
		create(b, "box", "a.txt", "abc");
		create(b, "box", "b.txt", "def");
		// Only the names given in the list are purged; b.txt stays.
		StratusClientAPI.purgeElements(PurgeElementParams.builder().withBucketName(b).withContainerName("box")
				.withElementNames(List.of("a.txt")).build());
		assertEquals(List.of("b.txt"), names(b, "box"));
	}

	@Test
	void listElements() throws Exception {
		String b = bucketWithContainer("ctr-el-list", false, "box");
		// b.txt is created before a.txt, so the expected a, b order comes from the sorting in
		// names(), not from creation order.
		create(b, "box", "b.txt", "2");
		create(b, "box", "a.txt", "1");
		assertEquals(List.of("a.txt", "b.txt"), names(b, "box"));
	}

	@Test
	void getAllElementContentInOrder() throws Exception {
		String b = bucketWithContainer("ctr-el-all", false, "box");
		for (String[] e : new String[][]{{"c", "first-"}, {"b", "second-"}, {"a", "third"}}) {
			create(b, "box", e[0], e[1]);
			Thread.sleep(2); // the order is the creation time in milliseconds
		}
		// Content is joined in creation order c, b, a, which gives "first-second-third"; name
		// order a, b, c would give "third" first.
		assertEquals("first-second-third", read(StratusClientAPI.getAllElementContent(info(b, "box"))));
	}

	@Test
	void combineAllElementsIntoAnObject() throws Exception {
		String b = bucketWithContainer("ctr-el-combine", false, "box");
		// Metadata set on the container before combining is copied to the object because
		// setRetrieveContainerMetadata is true, and reads back as "colour=red;".
		StratusClientAPI.updateContainerMetadata(info(b, "box"), new JSONObject().put("colour", "red"));
		create(b, "box", "1", "alpha ");
		Thread.sleep(2); // the order is the creation time in milliseconds
		create(b, "box", "2", "beta");
		CombineAllElementsParams params = CombineAllElementsParams.builder().withBucketName(b).withContainerName("box")
				.withContainerVersion(StratusClientAPI.getContainer(info(b, "box")).getVersionId()).withObjectKey("joined.txt")
				.setRetrieveContainerMetadata(true).build();
		assertEquals("joined.txt", StratusClientAPI.combineAllElements(params).getKey());
		ZOSObject stored = StratusClientAPI.getObject(new JSONObject().put("bucketName", b).put("key", "joined.txt"));
		assertEquals("alpha beta", read(stored.getObjectContent()));
		assertEquals("colour=red;", stored.getObjectUserMetadata());
		// Reusing the same params without overwrite hits the existing joined.txt key.
		ZOSException conflict = assertThrows(ZOSException.class, () -> StratusClientAPI.combineAllElements(params));
		assertEquals(ZOSException.ErrorCode.KEY_CONFLICT, conflict.getErrorCode());
		// With overwrite, the object is replaced by the longer joined content.
		create(b, "box", "3", "!");
		// The container version id is fetched again here rather than reusing params, and
		// setOverwrite lets the same key be written; "alpha " + "beta" + "!" gives "alpha beta!".
		StratusClientAPI.combineAllElements(CombineAllElementsParams.builder().withBucketName(b).withContainerName("box")
				.withContainerVersion(StratusClientAPI.getContainer(info(b, "box")).getVersionId()).withObjectKey("joined.txt").setOverwrite(true).build());
		assertEquals("alpha beta!", read(StratusClientAPI.getObject(new JSONObject().put("bucketName", b).put("key", "joined.txt")).getObjectContent()));
	}

	@Test
	void containerVersionsShareElementsUntilOneChanges() throws Exception {
		String b = bucketWithContainer("ctr-el-versions", true, "box");
		create(b, "box", "a.txt", "one");
		String first = StratusClientAPI.getContainer(info(b, "box")).getVersionId();
		// updateContainer creates a second container version that still sees a.txt until that
		// version changes.
		String second = StratusClientAPI.updateContainer(info(b, "box")).getVersionId();
		assertEquals("one", read(StratusClientAPI.getElement(info(b, "box", "a.txt").put("containerVersion", second)).getElementContent()));
		// Removing a.txt in the second version empties only that version; the first version still
		// serves "one".
		StratusClientAPI.removeElement(info(b, "box", "a.txt").put("containerVersion", second));
		assertEquals(List.of(), StratusClientAPI.listElements(info(b, "box").put("containerVersion", second)));
		assertEquals("one", read(StratusClientAPI.getElement(info(b, "box", "a.txt").put("containerVersion", first)).getElementContent()));
		// With two versions of the container, a move is refused before its source and destination
		// are even compared.
		ZOSException multiple = assertThrows(ZOSException.class, () -> StratusClientAPI.moveElement(MoveElementParams.builder()
				.setBucketName(b).setSourceContainerName("box").setDestinationContainerName("box").setElementName("a.txt").build()));
		assertEquals(ZOSException.ErrorCode.MULTIPLE_VERSIONS_OF_CONTAINER_EXIST, multiple.getErrorCode());
	}

	@Test
	void elementRules() throws Exception {
		String b = bucketWithContainer("ctr-el-rules", false, "box");
		StratusClientAPI.createContainer(info(b, "other"));
		create(b, "box", "a.txt", "abc");
		create(b, "other", "a.txt", "xyz");
		// Moving into a container that already holds a.txt fails, and the checks at the end show
		// both copies keep their own content.
		ZOSException taken = assertThrows(ZOSException.class, () -> StratusClientAPI.moveElement(MoveElementParams.builder()
				.setBucketName(b).setSourceContainerName("box").setDestinationContainerName("other").setElementName("a.txt").build()));
		assertEquals(ZOSException.ErrorCode.ELEMENT_ALREADY_EXISTS, taken.getErrorCode());
		// The '>' character in the name makes createElement refuse it.
		ZOSException badName = assertThrows(ZOSException.class, () -> StratusClientAPI.createElement(info(b, "box", "a>b")));
		assertEquals(ZOSException.ErrorCode.INVALID_ELEMENT_NAME, badName.getErrorCode());
		// updateElement needs a versioned bucket; this bucket was created without versioning.
		ZOSException update = assertThrows(ZOSException.class, () -> StratusClientAPI.updateElement(info(b, "box", "a.txt")));
		assertEquals(ZOSException.ErrorCode.BUCKET_NOT_VERSIONED, update.getErrorCode());
		assertEquals("abc", content(b, "box", "a.txt"));
		assertEquals("xyz", content(b, "other", "a.txt"));
	}

	@Test
	void customerKeyEncryptedElementNeedsTheKeyToBeRead() throws Exception {
		String b = bucketWithContainer("ctr-el-csk", false, "box");
		String key = "customer-key-0123456789abcdef";
		// Created without contentLength, unlike the create helper; the same key is then needed to
		// read the element back.
		write(StratusClientAPI.createElement(info(b, "box", "a.txt").put("encryptionCSK", key)), "secret");
		assertEquals("secret", read(StratusClientAPI.getElement(info(b, "box", "a.txt").put("decryptionCSK", key)).getElementContent()));
		// Reading without decryptionCSK fails with OBJECT_IS_ENCRYPTED instead of returning
		// unreadable bytes.
		ZOSException noKey = assertThrows(ZOSException.class, () -> StratusClientAPI.getElement(info(b, "box", "a.txt")));
		assertEquals(ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED, noKey.getErrorCode());
	}

	@Test
	void updateElementExpiration() throws Exception {
		String b = bucketWithContainer("ctr-el-ttl", false, "box");
		create(b, "box", "a.txt", "abc");
		// Taken in epoch seconds, because the test compares the stored TTL against it as an
		// absolute expiry time.
		long before = System.currentTimeMillis() / 1000;
		StratusClientAPI.updateElementExpiration(UpdateElementTTLParams.builder().setBucketName(b).setContainerName("box")
				.setElementName("a.txt").setTtl(3600).build());
		long ttl = StratusClientAPI.headElement(info(b, "box", "a.txt")).getTtl();
		// The stored TTL is expected to be an expiry instant of now plus 3600 seconds, with 100
		// seconds of slack: if before is 1000, anything from 4600 to 4700 passes.
		assertTrue(ttl >= before + 3600 && ttl <= before + 3700, "ttl " + ttl);
		// A TTL of 10 seconds is below what the call accepts and is refused with
		// INVALID_TTL_VALUE.
		ZOSException tooShort = assertThrows(ZOSException.class, () -> StratusClientAPI.updateElementExpiration(UpdateElementTTLParams
				.builder().setBucketName(b).setContainerName("box").setElementName("a.txt").setTtl(10).build()));
		assertEquals(ZOSException.ErrorCode.INVALID_TTL_VALUE, tooShort.getErrorCode());
	}
}
