package previewengine;

import com.zoho.conf.Configuration;
import com.zoho.previewengine.client.PreviewEngineMessageQueue;
import com.zoho.viewer.event.ConversionEventProto;
import com.zoho.viewer.event.ConversionEventProto.RequestParams.PreviewAndThumbnailEventType;
import com.zoho.viewer.object.FileProto;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the preview engine, the service that makes previews and thumbnails of stored files
 * and tells their state. On a loopback HTTPS port (setting {@code previewengine.port}; its key pair
 * is made with the JDK's keytool into the key store named by {@code previewengine.keystore} when that
 * file is absent) it answers the synchronous thumbnail request (POST /thumbnailgen) and the status
 * request (GET /internalpreviewinfo), both signed by the calling service with the shared signing key.
 * A worker takes conversion and deletion events from the request topic of the in-process queue
 * ({@code com.zoho.previewengine.mqueue.producer.topic}) and sends each conversion done back on the
 * callback topic ({@code previewengine.callback.topic}). It renders no images: it keeps, per owner,
 * file id and version, the preview and the thumbnails it was asked for, until they are deleted.
 */
public class PreviewEngine {

	private static final Logger LOG = Logger.getLogger(PreviewEngine.class.getName());

	private final Server server;
	private final ServerConnector connector;
	private final String requestTopic = Configuration.getString("com.zoho.previewengine.mqueue.producer.topic");
	private final String callbackTopic = Configuration.getString("previewengine.callback.topic");
	private final Map<String, JSONObject> previews = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> thumbnails = new ConcurrentHashMap<>();

	public PreviewEngine(int port, Path keyStore, String keyStorePassword) throws IOException, InterruptedException {
		if (!Files.exists(keyStore)) {
			makeKeyStore(keyStore, keyStorePassword);
		}
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(keyStore.toString());
		ssl.setKeyStorePassword(keyStorePassword);
		ssl.setKeyStoreType("PKCS12");
		this.server = new Server();
		this.connector = new ServerConnector(server, ssl);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
				base.setHandled(true);
				PreviewEngine.this.handle(request, response);
			}
		});
	}

	/** A self-signed key pair for 127.0.0.1 and localhost, made by the JDK's keytool. */
	private static void makeKeyStore(Path keyStore, String password) throws IOException, InterruptedException {
		Files.createDirectories(keyStore.toAbsolutePath().getParent());
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "previewengine", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
				"-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "3650", "-storetype", "PKCS12",
				"-keystore", keyStore.toString(), "-storepass", password).redirectErrorStream(true).start();
		String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool could not make " + keyStore + ": " + output);
		}
	}

	public void start() throws Exception {
		server.start();
		if (requestTopic != null && !requestTopic.isBlank()) {
			Thread worker = new Thread(this::work, "preview-engine-worker");
			worker.setDaemon(true);
			worker.start();
		}
		LOG.info("preview engine listening on " + getAuthority());
	}

	/** host:port of the HTTPS endpoint. */
	public String getAuthority() {
		return "127.0.0.1:" + connector.getLocalPort();
	}

	private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getRequestURI();
		if (!signed(request.getParameter("iscsignature"))) {
			reply(response, 401, new JSONObject().put("error", "signature missing or not valid"));
		} else if (path.equals("/thumbnailgen") && request.getMethod().equals("POST")) {
			thumbnailGen(request, response);
		} else if (path.equals("/internalpreviewinfo") && request.getMethod().equals("GET")) {
			previewInfo(request, response);
		} else {
			reply(response, 404, new JSONObject().put("error", "no such endpoint"));
		}
	}

	/** A signature is "text:millis:HMAC-SHA256(key, text:millis)", keyed by the setting iam.signing.key. */
	private static boolean signed(String signature) {
		String key = Configuration.getString("iam.signing.key");
		int cut = signature == null ? -1 : signature.lastIndexOf(':');
		if (key == null || cut < 0) {
			return false;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			String expected = Base64.getUrlEncoder().withoutPadding()
					.encodeToString(mac.doFinal(signature.substring(0, cut).getBytes(StandardCharsets.UTF_8)));
			return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
					signature.substring(cut + 1).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			return false;
		}
	}

	private void thumbnailGen(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String owner = request.getParameter("author");
		String fileId = request.getParameter("resource_id");
		FileProto.File source = FileProto.File.parseFrom(Base64.getDecoder().decode(request.getParameter("inputFileInfo")));
		FileProto.File target = FileProto.File.parseFrom(Base64.getDecoder().decode(request.getParameter("outputFileInfo")));
		JSONArray asked = new JSONArray(request.getParameter("file_details"));
		JSONArray made = new JSONArray();
		for (int i = 0; i < asked.length(); i++) {
			JSONObject thumbnail = asked.getJSONObject(i);
			made.put(new JSONObject().put("filepath", thumbnail.opt("filepath")).put("dimension", thumbnail.opt("dimension"))
					.put("quality", thumbnail.opt("quality")).put("bucket", target.getStratusObjectDetails().getBucketName()));
		}
		JSONObject state = new JSONObject().put("status", "GENERATED").put("thumbnails", made);
		thumbnails.put(key(owner, fileId, source.getStratusObjectDetails().getVersionId()), state);
		reply(response, 200, new JSONObject().put("Thumbnail", state));
	}

	private void previewInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String key = key(request.getParameter("owner"), request.getParameter("resourceId"), request.getParameter("version"));
		JSONObject info = new JSONObject();
		if (previews.containsKey(key)) {
			info.put("Preview", previews.get(key));
		}
		if (thumbnails.containsKey(key)) {
			info.put("Thumbnail", thumbnails.get(key));
		}
		if (info.isEmpty()) {
			reply(response, 404, new JSONObject().put("error", "no preview or thumbnail of " + request.getParameter("resourceId")
					+ " version " + request.getParameter("version")));
		} else {
			reply(response, 200, info);
		}
	}

	private void work() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				PreviewEngineMessageQueue.Message message = PreviewEngineMessageQueue.poll(requestTopic, 200, TimeUnit.MILLISECONDS);
				if (message != null) {
					process(ConversionEventProto.ConversionEvent.parseFrom(message.value()));
				}
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				LOG.log(Level.WARNING, "preview engine dropped a request", e);
			}
		}
	}

	private void process(ConversionEventProto.ConversionEvent event) {
		String owner = event.getServiceDetails().getOwnerZID();
		ConversionEventProto.RequestParams params = event.getRequestParams();
		if (params.getPreviewAndThumbnailEventType() == PreviewAndThumbnailEventType.DELETE) {
			ConversionEventProto.DeletionParams deletion = params.getDeletionParams();
			if (deletion.getDeleteType() == ConversionEventProto.DeletionParams.DeleteType.DeleteUser) {
				previews.keySet().removeIf(k -> k.startsWith(owner + "|"));
				thumbnails.keySet().removeIf(k -> k.startsWith(owner + "|"));
			}
			for (ConversionEventProto.ResourceWithVersions resource : deletion.getResourcesList()) {
				for (String version : resource.getVersionsList()) {
					if (!deletion.getExcludePreview()) {
						previews.remove(key(owner, resource.getFileId(), version));
					}
					if (!deletion.getExcludeThumbnail()) {
						thumbnails.remove(key(owner, resource.getFileId(), version));
					}
				}
			}
			return;
		}
		String key = key(owner, event.getReqFileDetails().getFileId(), event.getReqFileDetails().getVersion());
		if (params.getGenerateThumbnails()) {
			JSONArray made = new JSONArray();
			for (ConversionEventProto.ImageParams.ImageDimension dimension : params.getThumbnailParams().getImageDimensionsList()) {
				made.put(new JSONObject().put("filepath", dimension.getThumbnailFileStorePath())
						.put("dimension", dimension.getWidth() + "x" + dimension.getHeight()).put("quality", dimension.getQuality())
						.put("bucket", params.getOutputFileMeta().getStratusObjectDetails().getBucketName()));
			}
			thumbnails.put(key, new JSONObject().put("status", "GENERATED").put("thumbnails", made));
		}
		FileProto.File file = event.getReqFileMeta();
		previews.put(key, new JSONObject().put("status", "GENERATED").put("eventId", event.getEventId())
				.put("extension", file.getExtension()).put("mimeType", file.getMimeType()).put("size", file.getFileSize()));
		if (callbackTopic != null && !callbackTopic.isBlank()) {
			PreviewEngineMessageQueue.send(callbackTopic, owner, event.toByteArray());
		}
	}

	private static String key(String owner, String fileId, String version) {
		return owner + "|" + fileId + "|" + version;
	}

	private static void reply(HttpServletResponse response, int status, JSONObject body) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json");
		response.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
	}
}
