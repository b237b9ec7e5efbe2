/*
 * Shared HTTP helpers for the servlet tests. Every request goes to the test host's servlet URL
 * plus a path, and carries x-request-id srv-test and x-dataspace-id 1 ahead of the caller's header
 * pairs. The handler setting is a JVM-wide system property, so any test that clears it must call
 * useTestHandler again afterwards.
 */
package com.zoho.zos.sdk.interfaces.servlet;

import com.zoho.zos.TestHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** Calls the started program's servlets as the storage server does, with the test handler configured. */
final class StorageServerCalls {

	static final String HANDLER_SETTING = "stratus.client.handler";
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private StorageServerCalls() {
	}

	/** Names the test handler in the setting the servlets read on each request. */
	static void useTestHandler() {
		System.setProperty(HANDLER_SETTING, ServletTestHandler.class.getName());
	}

	/** GET /object with the given header name/value pairs, in dataspace 1. */
	static HttpResponse<byte[]> get(String... headers) throws Exception {
		return send("object", HttpRequest.BodyPublishers.noBody(), "GET", headers);
	}

	/**
	 * POSTs a raw byte body to the given servlet path (object or zip in these tests).
	 */
	static HttpResponse<byte[]> post(String path, byte[] body, String... headers) throws Exception {
		return send(path, HttpRequest.BodyPublishers.ofByteArray(body), "POST", headers);
	}

	private static HttpResponse<byte[]> send(String path, HttpRequest.BodyPublisher body, String method, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestHost.start().getServletUrl() + path)).method(method, body)
				.header("x-request-id", "srv-test").header("x-dataspace-id", "1");
		// Headers come as name/value pairs, so an odd count makes headers[i + 1] throw
		// ArrayIndexOutOfBoundsException. A repeated name adds a second value rather than
		// replacing the first.
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}
}
