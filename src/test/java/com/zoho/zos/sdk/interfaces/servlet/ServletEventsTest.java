/*
 * Drives the object servlet's upload, malware_scan and upload_failure_callback operations as the
 * storage server would, and checks the client events they publish. A listener attached through the
 * client API fills the shared EVENTS list. An upload takes two calls: a GET with x-operation
 * upload answers a metadata message, and the test completes that message and posts it back to
 * record the object. Event indexes 0, 1 and so on count from each test's first request, because
 * the list is emptied before every test.
 */
package com.zoho.zos.sdk.interfaces.servlet;

import com.zoho.stratus.bridge.MessageSerializer;
import com.zoho.stratus.bridge.MetadataMessage;
import com.zoho.stratus.bridge.UploadFailureInfo;
import com.zoho.stratus.bridge.UploadFailureInfoSerializer;
import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.object.ObjectInfo;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.events.EventType;
import com.zoho.zos.sdk.application.events.StratusClientEvent;
import com.zoho.zos.sdk.application.events.rest.ErrorInfo;
import com.zoho.zos.sdk.application.events.rest.MalwareScanEventParams;
import com.zoho.zos.sdk.application.events.rest.RestApiUploadEventParams;
import com.zoho.zos.sdk.application.rest.principal.UserPrincipal;
import com.zoho.zos.sdk.application.rest.resources.ObjectResource;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;
import com.zoho.zos.sdk.models.AttachEventListenerParams;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.zoho.zos.sdk.interfaces.servlet.StorageServerCalls.get;
import static com.zoho.zos.sdk.interfaces.servlet.StorageServerCalls.post;
import static org.junit.jupiter.api.Assertions.*;

class ServletEventsTest {

	/**
	 * A copy-on-write list, so the listener can add events and the test can read them without
	 * locking.
	 */
	private static final List<StratusClientEvent> EVENTS = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
		StorageServerCalls.useTestHandler();
	}

	@BeforeEach
	void listen() {
		StratusClientAPI.attachEventListener(AttachEventListenerParams.builder().withListener(EVENTS::add).build());
		// Emptied after attaching, so only events raised by this test's own calls remain.
		EVENTS.clear();
	}

	/** The upload message the servlet answers, as the storage server sends it back once the content is written. */
	private static MetadataMessage uploaded(String bucket, String key) throws Exception {
		MetadataMessage message = MessageSerializer.deserialize(get("x-operation", "upload", "x-bucket", bucket, "x-key", key, "x-zuid", "7").body());
		// The block id is built from the key, so each object gets its own; the length of 3 stands
		// for the content the storage server wrote.
		message.setBlockId("block-" + key);
		message.setContentLength(3);
		return message;
	}

	@Test
	void listenerNamedInTheHostSettingIsTheOneToLoad() {
		// This is the host setting the configuration service reads for the listener class;
		// clearing it in finally keeps it out of the other tests in the JVM.
		System.setProperty("stratus.client.event.listener", "host.EventListener");
		try {
			assertEquals("host.EventListener", ComponentRegistry.resolve(ConfigurationService.class).getListenerImpl());
		} finally {
			System.clearProperty("stratus.client.event.listener");
		}
	}

	@Test
	void attachedListenerReceivesTheUploadEvents() throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "srv-events"));
		MetadataMessage message = uploaded("srv-events", "a.txt");
		assertTrue(message.isFailureCallbackRequired());
		byte[] body = MessageSerializer.serialize(message);
		// The x-extra-param header comes back as the event's extra param. Dataspace id "1" comes
		// from the x-dataspace-id header that StorageServerCalls sends on every request.
		assertEquals(200, post("object", body, "x-operation", "upload", "x-zuid", "7", "x-extra-param", "from-test").statusCode());

		RestApiUploadEventParams success = (RestApiUploadEventParams) EVENTS.get(0).getParams();
		assertEquals(EventType.REST_API_UPLOAD, EVENTS.get(0).getType());
		assertEquals(RestApiUploadEventParams.Status.SUCCESSFUL, success.getStatus());
		assertEquals("a.txt", ((ObjectResource) success.getResource()).getObjectKey());
		assertEquals("srv-events", ((ObjectResource) success.getResource()).getBucketName());
		assertEquals("7", ((UserPrincipal) success.getPrincipal()).getZuid());
		assertEquals("1", success.getDataspaceId());
		assertEquals("from-test", success.getExtraParam());

		// The same object saved twice fails in persistence: 500 and an unsuccessful event.
		assertEquals(500, post("object", body, "x-operation", "upload", "x-zuid", "7").statusCode());
		RestApiUploadEventParams failure = (RestApiUploadEventParams) EVENTS.get(1).getParams();
		assertEquals(RestApiUploadEventParams.Status.UNSUCCESSFUL, failure.getStatus());
		assertEquals(ErrorInfo.Type.META_PERSISTENCE_ERROR, failure.getErrorInfo().orElseThrow().getType());
		// Exactly two events, one per post, so the GET inside uploaded() published none.
		assertEquals(2, EVENTS.size());
	}

	@Test
	void malwareScanMovesTheObjectToTrashAndPublishesAnEvent() throws Exception {
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "srv-malware"));
		MetadataMessage message = uploaded("srv-malware", "bad.exe");
		// The object is recorded first, so that the scan below has an existing object to act on.
		assertEquals(200, post("object", MessageSerializer.serialize(message), "x-operation", "upload", "x-zuid", "7").statusCode());
		assertTrue(StratusClientAPI.doesObjectExist("srv-malware", "bad.exe", null));

		assertEquals(200, post("object", MessageSerializer.serialize(message), "x-operation", "malware_scan", "x-zuid", "7").statusCode());
		// After the scan the object is gone; the restore from trash at the end brings it back,
		// which shows it was moved to trash rather than deleted.
		assertFalse(StratusClientAPI.doesObjectExist("srv-malware", "bad.exe", null));
		// The scan event is the last one; the earlier entries come from the upload.
		StratusClientEvent event = EVENTS.get(EVENTS.size() - 1);
		assertEquals(EventType.MALWARE_SCAN, event.getType());
		assertEquals("bad.exe", ((ObjectResource) ((MalwareScanEventParams) event.getParams()).getResource()).getObjectKey());
		assertEquals("1", ((MalwareScanEventParams) event.getParams()).getDataspaceId());

		StratusClientAPI.restoreObjectsFromTrash("srv-malware", List.of(ObjectInfo.Builder().key("bad.exe").build()));
		assertTrue(StratusClientAPI.doesObjectExist("srv-malware", "bad.exe", null));
	}

	@Test
	void uploadFailureCallbackPublishesAnUnsuccessfulEvent() throws Exception {
		// Bucket srv-failed is never created, yet the callback answers 200 and publishes an event
		// for the named key.
		byte[] body = UploadFailureInfoSerializer.serialize(new UploadFailureInfo(UploadFailureInfo.Cause.DISK_WRITE_FAILED));
		assertEquals(200, post("object", body, "x-operation", "upload_failure_callback", "x-bucket", "srv-failed", "x-key", "lost.txt",
				"x-zuid", "7").statusCode());
		RestApiUploadEventParams params = (RestApiUploadEventParams) EVENTS.get(0).getParams();
		assertEquals(RestApiUploadEventParams.Status.UNSUCCESSFUL, params.getStatus());
		assertEquals(ErrorInfo.Type.DISK_WRITE_ERROR, params.getErrorInfo().orElseThrow().getType());
		assertEquals("lost.txt", ((ObjectResource) params.getResource()).getObjectKey());
		// An empty body carries no failure info: the servlet answers 500 and publishes no event,
		// so the count stays at 1.
		assertEquals(500, post("object", new byte[0], "x-operation", "upload_failure_callback", "x-bucket", "srv-failed", "x-key", "lost.txt").statusCode());
		assertEquals(1, EVENTS.size());
	}
}
