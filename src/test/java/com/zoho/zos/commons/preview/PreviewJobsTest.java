/*
 * Drives PreviewEngineService through synchronous and asynchronous thumbnails, asynchronous
 * previews, status reads, deletion and refused requests. Each test makes its objects with
 * object(), which creates the bucket only when missing and returns the object as headObject reads
 * it back. Asynchronous results are awaited in two ways: awaitPreview polls the status for up to
 * ten seconds, and the listener test drains a queue of events against the same deadline. code
 * reads the error code of a thrown ZOSException, and causeCode reads it from a ZOSException
 * wrapped as the cause.
 */
package com.zoho.zos.commons.preview;

import com.zoho.viewer.event.ConversionEventProto;
import com.zoho.zos.TestHost;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.sdk.application.events.EventType;
import com.zoho.zos.sdk.application.events.StratusClientEvent;
import com.zoho.zos.sdk.application.events.rest.PreviewEngineEventParams;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;
import com.zoho.zos.sdk.models.AttachEventListenerParams;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class PreviewJobsTest {

	/**
	 * The refusal test blanks this setting to make deletion refuse, then restores it.
	 */
	private static final String PRODUCER_TOPIC = "com.zoho.previewengine.mqueue.producer.topic";

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	private static PreviewEngineService previews() {
		return StratusClientAPI.getPreviewEngineService();
	}

	private static ZOSObject object(String bucket, String key) throws Exception {
		// Creating the bucket only when absent lets one test call object() twice on the same
		// bucket, as prv-refused does.
		if (StratusClientAPI.listAllBuckets().stream().noneMatch(b -> b.getName().equals(bucket))) {
			StratusClientAPI.createBucket(new JSONObject().put("bucketName", bucket));
		}
		ZOSObject object = StratusClientAPI.createObject(new JSONObject().put("bucketName", bucket).put("key", key));
		try (OutputStream out = object.getObjectData()) {
			out.write(("content of " + key).getBytes(StandardCharsets.UTF_8));
		}
		// The object returned is the one read back by headObject, and its version and content
		// length are what the later calls and assertions use.
		return StratusClientAPI.headObject(new JSONObject().put("bucketName", bucket).put("key", key));
	}

	private static AsyncPreviewOrThumbnailGenParam previewOf(String bucket, String key) {
		// CONVERT_ONLY is the request type all preview requests in this class use.
		return AsyncPreviewOrThumbnailGenParam.builder().setBucketName(bucket).setObjectKey(key)
				.setConversionRequestParam(ConversionEventProto.RequestParams.newBuilder()
						.setPreviewAndThumbnailEventType(ConversionEventProto.RequestParams.PreviewAndThumbnailEventType.CONVERT_ONLY).build())
				.build();
	}

	private static PreviewStatus status(ZOSObject object) throws ZOSException {
		return previews().getObjectPreviewStatus(PreviewStatusParam.builder().withZosObject(object).build());
	}

	/** Reads the status until the engine has made the object's preview (true) or has none (false). */
	private static void awaitPreview(ZOSObject object, boolean made) throws Exception {
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			boolean has;
			try {
				// A status read that throws counts as having no preview. Before any request the
				// read fails with REMOTE_SERVER_ERROR, as previewStatusIsReadFromTheEngine shows.
				has = status(object).getPreview() != null;
			} catch (ZOSException e) {
				has = false;
			}
			if (has == made) {
				return;
			}
			// This fails only once the ten-second deadline has passed without the wanted state;
			// until then the loop sleeps 50 ms and reads again.
			assertTrue(System.currentTimeMillis() < end, "preview engine did not act in time");
			Thread.sleep(50);
		}
	}

	private static ZOSException.ErrorCodeType code(Executable call) {
		return assertThrows(ZOSException.class, call).getErrorCode();
	}

	private static ZOSException.ErrorCodeType causeCode(Executable call) {
		return ((ZOSException) assertThrows(ZOSException.class, call).getCause()).getErrorCode();
	}

	@Test
	void synchronousThumbnailIntoAnotherBucketIsKeptForTheSourceObject() throws Exception {
		ZOSObject photo = object("prv-sync", "pics/photo.jpg");
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "prv-sync-to"));
		previews().createThumbnailSync(SyncThumbnailGenParam.builder().withZosObject(photo)
				.withDestinationBucket(StratusClientAPI.headBucket("prv-sync-to")).withThumbnailType(ThumbnailSrcObjectType.IMAGE)
				.withThumbnailParam(List.of(ThumbnailParam.builder().withThumbnailName("thumbs/photo-small.jpg").withWidth(64)
						.withHeight(48).withQuality(80).build()))
				.build());

		PreviewStatus status = status(photo);
		// A synchronous thumbnail request records no preview, only the thumbnail entry.
		assertNull(status.getPreview());
		// The thumbnail entry names the destination bucket, the width and height as "64x48", the
		// thumbnail path and the quality.
		assertEquals(List.of(Map.of("bucket", "prv-sync-to", "dimension", "64x48", "filepath", "thumbs/photo-small.jpg", "quality", 80)),
				status.getThumbnail().getProperties().get("thumbnails"));
	}

	@Test
	void asynchronousPreviewIsQueuedAndItsCompletionReachesTheListener() throws Exception {
		BlockingQueue<StratusClientEvent> events = new LinkedBlockingQueue<>();
		// The listener is attached before the request, so an event that arrives quickly is not
		// missed.
		StratusClientAPI.attachEventListener(AttachEventListenerParams.builder().withListener(events::add).build());
		ZOSObject report = object("prv-async", "docs/report.pdf");
		// The file id identifies this object's conversion among payloads that may belong to other
		// files.
		String fileId = previews().getPreviewOrThumbnailFileId(StratusClientAPI.headBucket("prv-async"), report);

		previews().createPreviewOrThumbnailAsync(previewOf("prv-async", "docs/report.pdf"));

		long end = System.currentTimeMillis() + 10_000;
		ConversionEventProto.ConversionEvent done = null;
		while (done == null) {
			// Each poll waits only for the time left until the deadline; once that is zero or
			// less, poll returns at once and yields null if the queue is empty, which fails the
			// test.
			StratusClientEvent event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			assertNotNull(event, "no preview notification came");
			assertEquals(EventType.PREVIEW_NOTIFICATION, event.getType());
			PreviewEngineEventParams params = (PreviewEngineEventParams) event.getParams();
			assertEquals("1", params.getDataspaceId());
			// One event can carry several payloads, and events for other files leave done null, so
			// the loop keeps polling.
			done = params.getPreviewEnginePayload().stream().filter(e -> e.getReqFileDetails().getFileId().equals(fileId)).findFirst().orElse(null);
		}
		assertEquals("pdf", done.getReqFileMeta().getExtension());
		assertEquals("docs/report.pdf", done.getReqFileMeta().getStratusObjectDetails().getObjectKey());
	}

	@Test
	void previewStatusIsReadFromTheEngine() throws Exception {
		ZOSObject scan = object("prv-status", "scan.png");
		// Before anything is requested, reading the status fails with REMOTE_SERVER_ERROR as the
		// cause.
		assertEquals(ZOSException.ErrorCode.REMOTE_SERVER_ERROR, causeCode(() -> status(scan)));

		previews().createThumbnailAsync(AsyncThumbnailGenParam.builder().withZosObject(scan)
				.withDestinationBucket(StratusClientAPI.headBucket("prv-status")).withThumbnailType(ThumbnailSrcObjectType.IMAGE)
				.withThumbnailParam(List.of(ThumbnailParam.builder().withThumbnailName("scan-tiny.png").withWidth(16).withHeight(16)
						.withQuality(50).build()))
				.build());
		// After a thumbnail request, the engine's status for the source object must come to hold a
		// preview.
		awaitPreview(scan, true);
		PreviewStatus status = status(scan);
		assertEquals("GENERATED", status.getPreview().getProperties().get("status"));
		assertEquals("png", status.getPreview().getProperties().get("extension"));
		// The size in the preview properties must equal the source object's content length.
		assertEquals(scan.getContentLength(), ((Number) status.getPreview().getProperties().get("size")).longValue());
	}

	@Test
	void deletionIsQueuedAndTheEngineDropsThePreview() throws Exception {
		ZOSObject clip = object("prv-delete", "clip.mp4");
		previews().createPreviewOrThumbnailAsync(previewOf("prv-delete", "clip.mp4"));
		awaitPreview(clip, true);

		previews().deletePreviewOrThumbnailAsync(AsyncPreviewOrThumbnailDeletionParam.builder().setBucketName("prv-delete")
				.setObjectKey("clip.mp4").setObjectVersion(clip.getVersion()).build());
		// The deletion is asynchronous, so the test waits until a status read shows no preview.
		awaitPreview(clip, false);
	}

	@Test
	void unsupportedFormatsAndBadParametersAreRefused() throws Exception {
		ZOSObject notes = object("prv-refused", "notes.txt");
		object("prv-refused", "README");
		// The .txt object is refused directly, while the README without an extension is refused
		// through a wrapped cause.
		assertEquals(ZOSException.ErrorCode.UNSUPPORTED_PREVIEW_FORMAT, code(() -> previews().createThumbnailAsync(AsyncThumbnailGenParam.builder()
				.withZosObject(notes).withDestinationBucket(StratusClientAPI.headBucket("prv-refused"))
				.withThumbnailType(ThumbnailSrcObjectType.IMAGE).withThumbnailParam(List.of()).build())));
		assertEquals(ZOSException.ErrorCode.UNSUPPORTED_PREVIEW_FORMAT, causeCode(() -> previews().createPreviewOrThumbnailAsync(previewOf("prv-refused", "README"))));
		// A null argument is refused as INVALID_PREVIEW_PARAM.
		assertEquals(ZOSException.ErrorCode.INVALID_PREVIEW_PARAM, code(() -> previews().deleteAllPreviewDataInPreviewEngine(null)));

		String topic = System.getProperty(PRODUCER_TOPIC);
		// With a blank producer topic, deletion must be refused as INVALID_PREVIEW_PARAM.
		System.setProperty(PRODUCER_TOPIC, "");
		try {
			assertEquals(ZOSException.ErrorCode.INVALID_PREVIEW_PARAM, code(() -> previews().deletePreviewOrThumbnailAsync(
					AsyncPreviewOrThumbnailDeletionParam.builder().setBucketName("prv-refused").setObjectKey("notes.txt")
							.setObjectVersion(notes.getVersion()).build())));
		} finally {
			// The property is restored to its earlier state, cleared if it was unset, so later
			// tests see the original topic.
			if (topic == null) {
				System.clearProperty(PRODUCER_TOPIC);
			} else {
				System.setProperty(PRODUCER_TOPIC, topic);
			}
		}
	}
}
