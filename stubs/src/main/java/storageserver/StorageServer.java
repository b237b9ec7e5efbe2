package storageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Stand-in for the storage server the client talks to over HTTP, on a loopback port. It does what
 * the client's requests ask: verifies the client's secret key against the one it is configured
 * with, creates and deletes buckets (answering x-bucket-id and x-bucket-guid), and keeps bucket
 * CORS rules per bucket and common CORS rules per dataspace.
 */
public class StorageServer {

	private static final Logger LOG = Logger.getLogger(StorageServer.class.getName());
	private static final String BASE = "/storage/client/";

	private final String secretKey;
	private final HttpServer server;
	private final AtomicLong nextBucketId = new AtomicLong(1000);
	private final Map<String, String> buckets = new ConcurrentHashMap<>();
	private final Map<String, byte[]> bucketCors = new ConcurrentHashMap<>();
	private final Map<String, byte[]> commonCors = new ConcurrentHashMap<>();

	public StorageServer(int port, String secretKey) throws IOException {
		this.secretKey = secretKey;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext(BASE, this::handle);
	}

	public void start() {
		server.start();
		LOG.info("storage server listening on " + getUrl());
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String[] parts = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
			String method = exchange.getRequestMethod();
			if (parts.length == 3 && parts[0].equals("s") && parts[2].equals("verify")) {
				boolean valid = secretKey != null && secretKey.equals(exchange.getRequestHeaders().getFirst("x-secret-key"));
				reply(exchange, valid ? 200 : 401, null);
			} else if (parts.length == 2 && parts[0].equals("b")) {
				bucket(exchange, method, parts[1]);
			} else if (parts.length == 2 && parts[0].equals("cors")) {
				cors(exchange, method, bucketCors, parts[1]);
			} else if (parts.length == 2 && parts[0].equals("common-cors")) {
				cors(exchange, method, commonCors, parts[1]);
			} else {
				reply(exchange, 404, error("no such endpoint"));
			}
		}
	}

	private void bucket(HttpExchange exchange, String method, String name) throws IOException {
		if (method.equals("POST")) {
			if (buckets.containsKey(name)) {
				reply(exchange, 409, error("bucket already exists"));
				return;
			}
			String id = String.valueOf(nextBucketId.incrementAndGet());
			buckets.put(name, id);
			exchange.getResponseHeaders().add("x-bucket-id", id);
			exchange.getResponseHeaders().add("x-bucket-guid", UUID.randomUUID().toString().replace("-", ""));
			reply(exchange, 200, null);
		} else if (method.equals("DELETE")) {
			bucketCors.remove(name);
			reply(exchange, buckets.remove(name) != null ? 200 : 404, null);
		} else {
			reply(exchange, 405, error("method not allowed"));
		}
	}

	private void cors(HttpExchange exchange, String method, Map<String, byte[]> rules, String owner) throws IOException {
		switch (method) {
			case "PUT":
				boolean update = "true".equals(exchange.getRequestHeaders().getFirst("update-client-cors"));
				if (update && !rules.containsKey(owner)) {
					reply(exchange, 500, error("no cors configuration to update"));
					return;
				}
				rules.put(owner, exchange.getRequestBody().readAllBytes());
				reply(exchange, 200, null);
				break;
			case "GET":
				byte[] rule = rules.get(owner);
				reply(exchange, rule != null ? 200 : 404, rule);
				break;
			case "DELETE":
				reply(exchange, rules.remove(owner) != null ? 200 : 404, null);
				break;
			default:
				reply(exchange, 405, error("method not allowed"));
		}
	}

	private static byte[] error(String message) {
		return ("{\"error\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
