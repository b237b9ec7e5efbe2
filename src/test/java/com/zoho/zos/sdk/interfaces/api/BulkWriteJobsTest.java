/*
 * Exercises the bulk write clients for objects and elements. createEntity queues an entity whose
 * data is written through a stream; commit persists the queue, rollback drops it, and close
 * commits what is left; a commit threshold makes full batches commit on their own, and a write
 * threshold rate-limits writes. Listener counts successful batches and fails the test on any
 * failed write or commit exception, so a passing test also means no write failed. Each test makes
 * its own bucket and calls its client in order: write, commit or rollback, then close.
 */
package com.zoho.zos.sdk.interfaces.api;

import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.sdk.application.bulkop.BulkWriteParam;
import com.zoho.zos.sdk.application.bulkop.write.BulkWriteClient;
import com.zoho.zos.sdk.application.bulkop.write.BulkWriteListener;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class BulkWriteJobsTest {

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	static class Listener<T> implements BulkWriteListener<T> {
		/**
		 * Increased once per successful batch; read only after close, when all commits are done.
		 */
		int batches;

		public void notifyOnSuccessfulWrittenBatches(Map<JSONObject, T> writtenEntities) {
			batches++;
		}

		public void notifyOnFailedWrite(JSONObject jsonObject, Exception e) {
			// Failing here turns any rejected entity into a test failure, even though the client
			// reports it through the listener rather than by throwing.
			fail(e);
		}

		public void handleCommitException(Set<JSONObject> tries, Exception e) {
			fail(e);
		}

		public void onClose(Map<JSONObject, T> succefulEntitiesTillNow) {
		}
	}

	private static ZOSBucket bucket(String name) throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", name));
		return StratusClientAPI.headBucket(name);
	}

	private static void write(BulkWriteClient<ZOSObject> client, String key) throws Exception {
		// Only the key is given: the bucket comes from the client's BulkWriteParam, and the
		// content is "content of " plus the key.
		try (OutputStream out = client.createEntity(new JSONObject().put("key", key)).getObjectData()) {
			out.write(("content of " + key).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static List<String> keys(String bucket) throws Exception {
		// Sorted so the assertions don't depend on listing order.
		return StratusClientAPI.listObjects(bucket, new JSONObject()).stream().map(ZOSObject::getKey).sorted().collect(Collectors.toList());
	}

	@Test
	void objectsCommittedAreListedAndRolledBackAreAbsent() throws Exception {
		Listener<ZOSObject> listener = new Listener<>();
		BulkWriteClient<ZOSObject> client = StratusClientAPI.getObjectBulkWriteClient(BulkWriteParam.builder()
				.withBucket(bucket("zip-bulk")).withBulkWriteListener(listener).build());
		write(client, "one.txt");
		write(client, "two.txt");
		write(client, "three.txt");
		// Without a commit threshold, all three stay queued until commit.
		assertEquals(3, client.getFilesInQueueToCommit().size());
		client.commit();
		write(client, "four.txt");
		client.rollback();
		write(client, "five.txt");
		client.commit();
		client.close();

		// Two commits give two batches; the rollback counts as none.
		assertEquals(2, listener.batches);
		// Alphabetical order, not write order: five, one, three, two.
		assertEquals(List.of("five.txt", "one.txt", "three.txt", "two.txt"), keys("zip-bulk"));
		assertFalse(StratusClientAPI.doesObjectExist("zip-bulk", "four.txt", null));
		ZOSObject two = StratusClientAPI.getObject(new JSONObject().put("bucketName", "zip-bulk").put("key", "two.txt"));
		assertEquals("content of two.txt", new String(two.getObjectContent().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void autoCommitPersistsEachFullBatchAndTheRestOnClose() throws Exception {
		Listener<ZOSObject> listener = new Listener<>();
		BulkWriteClient<ZOSObject> client = StratusClientAPI.getObjectBulkWriteClient(BulkWriteParam.builder()
				.withBucket(bucket("zip-bulk-auto")).withBulkWriteListener(listener).withCommitThreshold(2).build());
		write(client, "a");
		write(client, "b");
		// The second write reaches the threshold of 2, so a and b are committed at once and the
		// queue is empty again.
		assertTrue(client.getFilesInQueueToCommit().isEmpty());
		write(client, "c");
		// Close commits the lone remaining entity c as a second batch, giving 2 batches and 3
		// written files.
		client.close();
		assertEquals(2, listener.batches);
		assertEquals(3, client.getSuccessfullyWrittenFilesTillNow().size());
		assertEquals(List.of("a", "b", "c"), keys("zip-bulk-auto"));
	}

	@Test
	void overwriteAndCloseBeforeCommitRollBackThePendingBatch() throws Exception {
		BulkWriteClient<ZOSObject> client = StratusClientAPI.getObjectBulkWriteClient(BulkWriteParam.builder()
				.withBucket(bucket("zip-bulk-refused")).withBulkWriteListener(new Listener<>()).build());
		write(client, "kept");
		client.commit();
		write(client, "pending");
		// Asking to overwrite an already committed key throws, and the next assertion shows this
		// also clears the pending queue, so "pending" is never stored.
		assertThrows(StratusException.class, () -> client.createEntity(new JSONObject().put("key", "kept").put("overwrite", true)));
		assertTrue(client.getFilesInQueueToCommit().isEmpty());
		write(client, "unclosed");
		// Closing with an uncommitted entity throws, and only the committed "kept" remains, with
		// its content intact.
		assertThrows(StratusException.class, client::close);
		assertEquals(List.of("kept"), keys("zip-bulk-refused"));
		assertEquals("content of kept", new String(StratusClientAPI.getObject(new JSONObject().put("bucketName", "zip-bulk-refused")
				.put("key", "kept")).getObjectContent().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void elementsCommittedAreListedInTheirContainer() throws Exception {
		ZOSBucket bucket = bucket("zip-bulk-elements");
		JSONObject container = new JSONObject().put("bucketName", "zip-bulk-elements").put("containerName", "box");
		StratusClientAPI.createContainer(container);
		BulkWriteClient<ZOSElement> client = StratusClientAPI.getElementBulkWriteClient(BulkWriteParam.builder()
				.withBucket(bucket).withBulkWriteListener(new Listener<>()).build());
		for (String name : List.of("x.txt", "y.txt")) {
			// The container JSON is copied through toString, so adding elementName never changes
			// the shared object that listElements reads later.
			try (OutputStream out = client.createEntity(new JSONObject(container.toString()).put("elementName", name)).getElementData()) {
				out.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		client.commit();
		client.close();
		assertEquals(List.of("x.txt", "y.txt"),
				StratusClientAPI.listElements(container).stream().map(ZOSElement::getElementName).sorted().collect(Collectors.toList()));
		ZOSElement y = StratusClientAPI.getElement(new JSONObject(container.toString()).put("elementName", "y.txt"));
		assertEquals("y.txt", new String(y.getElementContent().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void throttledWritesWaitForTheLimiterRate() throws Exception {
		// 121 writes a minute less one reserved for the commit: one token every 500 ms, the bucket starting empty
		BulkWriteClient<ZOSObject> client = StratusClientAPI.getObjectBulkWriteClient(BulkWriteParam.builder()
				.withBucket(bucket("zip-throttle")).withBulkWriteListener(new Listener<>()).withWriteThreshold(121).build());
		long started = System.currentTimeMillis();
		write(client, "a");
		write(client, "b");
		write(client, "c");
		long elapsed = System.currentTimeMillis() - started;
		client.commit();
		client.close();
		// At one token every 500 ms from an empty bucket, three writes need about 1500 ms; 1400
		// leaves 100 ms of slack for timer jitter.
		assertTrue(elapsed >= 1400, "three writes took " + elapsed + " ms");
		assertEquals(List.of("a", "b", "c"), keys("zip-throttle"));
	}
}
