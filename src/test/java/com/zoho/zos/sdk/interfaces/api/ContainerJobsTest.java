/*
 * Checks container operations through StratusClientAPI: creating with user metadata, versioned
 * updates, rename, size metrics, listing, removing one version or all of them, refusals for names,
 * TTL and unversioned buckets, and the container feature switch. info builds a fresh JSON object
 * on every call, so optional keys such as containerVersion, retrieveMeta or renameTo never leak
 * from one call into the next. bucket creates a bucket and, when asked, enables versioning, which
 * updateContainer needs.
 */
package com.zoho.zos.sdk.interfaces.api;

import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.container.GetContainerMetricsParams;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.exception.ZOSException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ContainerJobsTest {

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	private static JSONObject info(String bucket, String container) {
		return new JSONObject().put("bucketName", bucket).put("containerName", container);
	}

	private static String bucket(String name, boolean versioned) throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", name));
		if (versioned) {
			StratusClientAPI.enableVersioning(name);
		}
		return name;
	}

	@Test
	void createContainerWithMetadataAndGetIt() throws Exception {
		String b = bucket("ctr-create", false);
		ZOSContainer created = StratusClientAPI.createContainer(info(b, "box"), new JSONObject().put("colour", "red").put("size", 5));
		// retrieveMeta must be true for getContainer to return the user metadata.
		ZOSContainer found = StratusClientAPI.getContainer(info(b, "box").put("retrieveMeta", true));
		assertEquals(created.getContainerId(), found.getContainerId());
		assertEquals(created.getVersionId(), found.getVersionId());
		assertEquals("red", found.getUserMetadata().getString("colour"));
		// The number 5 given at creation comes back as the string "5".
		assertEquals("5", found.getUserMetadata().getString("size"));
		ZOSException dup = assertThrows(ZOSException.class, () -> StratusClientAPI.createContainer(info(b, "box")));
		assertEquals(ZOSException.ErrorCode.CONTAINER_ALREADY_EXISTS, dup.getErrorCode());
	}

	@Test
	void updateContainerMakesANewVersionAndUpdatesMetadata() throws Exception {
		String b = bucket("ctr-update", true);
		ZOSContainer first = StratusClientAPI.createContainer(info(b, "box"), new JSONObject().put("colour", "red"));
		ZOSContainer second = StratusClientAPI.updateContainer(info(b, "box"), new JSONObject().put("colour", "blue"));
		// In a versioned bucket an update makes a new version with its own id, so the container
		// then has two versions.
		assertNotEquals(first.getVersionId(), second.getVersionId());
		assertEquals(2, StratusClientAPI.getContainerVersionCount(info(b, "box")));
		List<ZOSContainer> versions = StratusClientAPI.listAllContainerVersions(info(b, "box"));
		assertEquals(2, versions.size());
		assertTrue(versions.stream().anyMatch(c -> c.getVersionId().equals(first.getVersionId())));
		assertTrue(versions.stream().anyMatch(c -> c.getVersionId().equals(second.getVersionId())));
		assertEquals("blue", StratusClientAPI.getContainer(info(b, "box").put("containerVersion", second.getVersionId())
				.put("retrieveMeta", true)).getUserMetadata().getString("colour"));

		// Addresses the first version by id, and the read-back asks for that same version, so the
		// new colour is checked on an older version.
		StratusClientAPI.updateContainerMetadata(info(b, "box").put("containerVersion", first.getVersionId()), new JSONObject().put("colour", "green"));
		assertEquals("green", StratusClientAPI.getContainer(info(b, "box").put("containerVersion", first.getVersionId())
				.put("retrieveMeta", true)).getUserMetadata().getString("colour"));
	}

	@Test
	void renameContainer() throws Exception {
		String b = bucket("ctr-rename", false);
		ZOSContainer created = StratusClientAPI.createContainer(info(b, "old"));
		// A rename keeps the container id; only the name changes, and the old name then gives
		// CONTAINER_NOT_FOUND.
		StratusClientAPI.renameContainer(info(b, "old").put("renameTo", "new"));
		assertEquals(created.getContainerId(), StratusClientAPI.getContainer(info(b, "new")).getContainerId());
		ZOSException gone = assertThrows(ZOSException.class, () -> StratusClientAPI.getContainer(info(b, "old")));
		assertEquals(ZOSException.ErrorCode.CONTAINER_NOT_FOUND, gone.getErrorCode());
	}

	@Test
	void containerMetricsSumTheElementSizes() throws Exception {
		String b = bucket("ctr-metrics", false);
		StratusClientAPI.createContainer(info(b, "box"));
		// Each element is named after its content, so the sizes are 5 and 3 bytes and the
		// container metrics must total 8.
		for (String content : new String[]{"12345", "123"}) {
			try (ZOSOutputStream out = StratusClientAPI.createElement(info(b, "box").put("elementName", content)).getElementData()) {
				out.write(content.getBytes(StandardCharsets.UTF_8));
			}
		}
		long size = StratusClientAPI.getContainerMetrics(GetContainerMetricsParams.builder()
				.withBucketName(b).withContainerName("box").build()).getSizeBytes();
		assertEquals(8, size);
	}

	@Test
	void listContainersInBucket() throws Exception {
		String b = bucket("ctr-list", false);
		StratusClientAPI.createContainer(info(b, "one"));
		StratusClientAPI.createContainer(info(b, "two"));
		List<ZOSContainer> all = StratusClientAPI.listAllContainersInBucket(new JSONObject().put("bucketName", b));
		// Sorted because the listing order is not what is being checked.
		assertEquals(List.of("one", "two"), all.stream().map(ZOSContainer::getContainerName).sorted().toList());
	}

	@Test
	void removeContainer() throws Exception {
		String b = bucket("ctr-remove", false);
		StratusClientAPI.createContainer(info(b, "box"), new JSONObject().put("colour", "red"));
		StratusClientAPI.removeContainer(info(b, "box"));
		ZOSException gone = assertThrows(ZOSException.class, () -> StratusClientAPI.getContainer(info(b, "box")));
		assertEquals(ZOSException.ErrorCode.CONTAINER_NOT_FOUND, gone.getErrorCode());
		assertTrue(StratusClientAPI.listAllContainersInBucket(new JSONObject().put("bucketName", b)).isEmpty());
	}

	@Test
	void removeOneVersionOrAllVersions() throws Exception {
		String b = bucket("ctr-remove-versions", true);
		ZOSContainer first = StratusClientAPI.createContainer(info(b, "box"));
		ZOSContainer second = StratusClientAPI.updateContainer(info(b, "box"));
		StratusClientAPI.createContainer(info(b, "kept"));
		// Removing the first version by id leaves only the second one listed.
		StratusClientAPI.removeContainer(info(b, "box").put("containerVersion", first.getVersionId()));
		assertEquals(List.of(second.getVersionId()), StratusClientAPI.listAllContainerVersions(info(b, "box")).stream()
				.map(ZOSContainer::getVersionId).toList());
		StratusClientAPI.updateContainer(info(b, "box"));
		// The version "*" removes every version of "box", and the other container "kept" keeps its
		// single version.
		StratusClientAPI.removeContainer(info(b, "box").put("containerVersion", "*"));
		assertTrue(StratusClientAPI.listAllContainerVersions(info(b, "box")).isEmpty());
		assertEquals(1, StratusClientAPI.getContainerVersionCount(info(b, "kept")));
	}

	@Test
	void containerNameTtlAndVersioningRules() throws Exception {
		String b = bucket("ctr-rules", false);
		StratusClientAPI.createContainer(info(b, "one"));
		StratusClientAPI.createContainer(info(b, "two"));
		// Each of the next calls breaks one rule and must be refused with its own code: a bad
		// character, a bad rename target, a taken name, a TTL of 59, and an update in an
		// unversioned bucket.
		assertEquals(ZOSException.ErrorCode.INVALID_CONTAINER_NAME, code(() -> StratusClientAPI.createContainer(info(b, "a<b"))));
		assertEquals(ZOSException.ErrorCode.INVALID_CONTAINER_NAME, code(() -> StratusClientAPI.renameContainer(info(b, "one").put("renameTo", "a|b"))));
		assertEquals(ZOSException.ErrorCode.CONTAINER_ALREADY_EXISTS, code(() -> StratusClientAPI.renameContainer(info(b, "one").put("renameTo", "two"))));
		assertEquals(ZOSException.ErrorCode.INVALID_TTL_VALUE, code(() -> StratusClientAPI.createContainer(info(b, "short").put("ttl", 59))));
		assertEquals(ZOSException.ErrorCode.BUCKET_NOT_VERSIONED, code(() -> StratusClientAPI.updateContainer(info(b, "one"))));
		// The refused calls changed nothing: the bucket still holds exactly "one" and "two".
		assertEquals(List.of("one", "two"), StratusClientAPI.listAllContainersInBucket(new JSONObject().put("bucketName", b)).stream()
				.map(ZOSContainer::getContainerName).sorted().toList());
	}

	/**
	 * Returns Object, so assertEquals compares the code with equals, whatever its declared type.
	 */
	private static Object code(org.junit.jupiter.api.function.Executable call) {
		return assertThrows(ZOSException.class, call).getErrorCode();
	}

	@Test
	void containerCallsAreRefusedWithTheFeatureOff() throws Exception {
		String b = bucket("ctr-feature-off", false);
		// The ConfigurationService comes from the registry the API also uses, so switching the
		// feature off here affects the calls below.
		ConfigurationService configuration = ComponentRegistry.resolve(ConfigurationService.class);
		configuration.enableContainerFeature(false);
		try {
			ZOSException e = assertThrows(ZOSException.class, () -> StratusClientAPI.createContainer(info(b, "box")));
			assertEquals(ZOSException.ErrorCode.CONTAINER_FEATURE_NOT_ENABLED, e.getErrorCode());
		} finally {
			// Restored in finally so other tests on the same host still have containers enabled.
			configuration.enableContainerFeature(true);
		}
		// The refused create left no container in the bucket.
		assertTrue(StratusClientAPI.listAllContainersInBucket(new JSONObject().put("bucketName", b)).isEmpty());
	}
}
