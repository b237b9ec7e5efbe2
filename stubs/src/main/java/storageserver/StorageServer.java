package storageserver;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Stand-in for the storage server the client talks to over HTTP, on a loopback port. It does what
 * the client's requests ask (response header names keep their case, as the client looks them up
 * case-sensitively): verifies the client's secret key against the one it is configured
 * with, creates and deletes buckets (answering x-bucket-id and x-bucket-guid), and keeps bucket
 * CORS rules per bucket and common CORS rules per dataspace.
 */
public class StorageServer {

	private static final Logger LOG = Logger.getLogger(StorageServer.class.getName());
	private static final String BASE = "/storage/client/";

	private final String secretKey;
	private final Server server;
	private final ServerConnector connector;
	private final AtomicLong nextBucketId = new AtomicLong(1000);
	private final Map<String, String> buckets = new ConcurrentHashMap<>();
	private final Map<String, byte[]> bucketCors = new ConcurrentHashMap<>();
	private final Map<String, byte[]> commonCors = new ConcurrentHashMap<>();

	public StorageServer(int port, String secretKey) {
		this.secretKey = secretKey;
		this.server = new Server();
		this.connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
				base.setHandled(true);
				StorageServer.this.handle(request, response);
			}
		});
	}

	public void start() throws Exception {
		server.start();
		LOG.info("storage server listening on " + getUrl());
	}

	public String getUrl() {
		return "http://127.0.0.1:" + connector.getLocalPort() + "/";
	}

	private void handle(HttpServletRequest exchange, HttpServletResponse response) throws IOException {
		String path = exchange.getRequestURI();
		if (!path.startsWith(BASE)) {
			reply(response, 404, error("no such endpoint"));
			return;
		}
		String[] parts = path.substring(BASE.length()).split("/");
		String method = exchange.getMethod();
		if (parts.length == 3 && parts[0].equals("s") && parts[2].equals("verify")) {
			boolean valid = secretKey != null && secretKey.equals(exchange.getHeader("x-secret-key"));
			reply(response, valid ? 200 : 401, null);
		} else if (parts.length == 2 && parts[0].equals("b")) {
			bucket(response, method, parts[1]);
		} else if (parts.length == 2 && parts[0].equals("cors")) {
			cors(exchange, response, method, bucketCors, parts[1]);
		} else if (parts.length == 2 && parts[0].equals("common-cors")) {
			cors(exchange, response, method, commonCors, parts[1]);
		} else {
			reply(response, 404, error("no such endpoint"));
		}
	}

	private void bucket(HttpServletResponse exchange, String method, String name) throws IOException {
		if (method.equals("POST")) {
			if (buckets.containsKey(name)) {
				reply(exchange, 409, error("bucket already exists"));
				return;
			}
			String id = String.valueOf(nextBucketId.incrementAndGet());
			buckets.put(name, id);
			exchange.setHeader("x-bucket-id", id);
			exchange.setHeader("x-bucket-guid", UUID.randomUUID().toString().replace("-", ""));
			reply(exchange, 200, null);
		} else if (method.equals("DELETE")) {
			bucketCors.remove(name);
			reply(exchange, buckets.remove(name) != null ? 200 : 404, null);
		} else {
			reply(exchange, 405, error("method not allowed"));
		}
	}

	private void cors(HttpServletRequest request, HttpServletResponse exchange, String method, Map<String, byte[]> rules, String owner) throws IOException {
		switch (method) {
			case "PUT":
				boolean update = "true".equals(request.getHeader("update-client-cors"));
				if (update && !rules.containsKey(owner)) {
					reply(exchange, 500, error("no cors configuration to update"));
					return;
				}
				rules.put(owner, request.getInputStream().readAllBytes());
				reply(exchange, 200, null);
				break;
			case "GET":
				byte[] rule = rules.get(owner);
				reply(exchange, rule != null ? 200 : 404, rule);
				break;
			case "DELETE":
				boolean removed = rules.remove(owner) != null;
				reply(exchange, removed ? 200 : 404, removed ? null : error("no cors configuration"));
				break;
			default:
				reply(exchange, 405, error("method not allowed"));
		}
	}

	private static byte[] error(String message) {
		return ("{\"error\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
	}

	private static void reply(HttpServletResponse response, int status, byte[] body) throws IOException {
		response.setStatus(status);
		if (body != null) {
			response.setContentType("application/json");
			response.getOutputStream().write(body);
		}
	}
}
