/*
 * Sends one HttpRequest over HttpURLConnection and wraps the result in an HttpResponse.
 * sendRequest first builds the URL and opens a connection. It then copies the headers, sets the
 * method and writes any body, and only then connects and reads the status, headers and body
 * stream. URL and method problems become HttpRequestException of type local, and stream or
 * connection problems become type io. The caller owns the returned response and must close it to
 * release the stream and disconnect.
 */
package com.zoho.zos.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.stream.Collectors;

public class SimpleHttpClient {

    /**
     * The client has no fields, so one instance built through the builder can be reused for any
     * number of requests.
     */
    private SimpleHttpClient() {}

    public static Builder builder() {
        return new Builder();
    }

    public HttpResponse sendRequest(HttpRequest request) throws HttpRequestException {
        final URL url = prepareUrl(request);
        HttpURLConnection connection = (HttpURLConnection) createConnection(url);
        // Headers and the method must be set before the body is written or the connection made,
        // because HttpURLConnection rejects both once connected.
        request.getRequestHeaders().forEach(connection::setRequestProperty);
        setMethod(connection, request.getMethod());
        setRequestBody(connection, request);
        // Writing a body already opens the connection, and connect() on an open connection is
        // ignored, so this call matters only for requests without a body.
        connect(connection);

        return HttpResponse.builder()
                .withStatusCode(getStatusCode(connection))
                .setAllHeaders(getHeaderMap(connection))
                .withResponseBody(getResponseBody(connection))
                .withCloseHandler(connection::disconnect)
                .build();
    }

    private static URL prepareUrl(HttpRequest request) throws HttpRequestException {
        try {
            return new URL(request.getFullUrl());
        } catch (MalformedURLException e) {
            throw new HttpRequestException(e, HttpRequestException.Type.local);
        }
    }

    private static URLConnection createConnection(URL url) throws HttpRequestException {
        try {
            return url.openConnection();
        } catch (IOException exception) {
            throw new HttpRequestException(exception, HttpRequestException.Type.io);
        }
    }

    private static void setMethod(HttpURLConnection connection, HttpMethod method) throws HttpRequestException {
        try {
            connection.setRequestMethod(method.toString());
        } catch (ProtocolException e) {
            throw new HttpRequestException(e, HttpRequestException.Type.local);
        }
    }

    private static void setRequestBody(HttpURLConnection connection, HttpRequest request) throws HttpRequestException {
        if(request.requestBodyAvailable()) {
            // doOutput must be enabled before getOutputStream is called; otherwise the connection
            // refuses to provide an output stream.
            connection.setDoOutput(true);
            try {
                connection.getOutputStream().write(request.getRequestBody());
                connection.getOutputStream().close();
            } catch (IOException e) {
                throw new HttpRequestException("Unable to set HTTP request body", e, HttpRequestException.Type.io);
            }
        }
    }

    private static void connect(URLConnection connection) throws HttpRequestException {
        try {
            connection.connect();
        } catch (IOException exception) {
            throw new HttpRequestException("Unable to initiate HTTP request", exception, HttpRequestException.Type.io);
        }
    }

    private static int getStatusCode(HttpURLConnection connection) throws HttpRequestException {
        try {
            return connection.getResponseCode();
        } catch (IOException exception) {
            throw new HttpRequestException("Unable to get status code for request", exception, HttpRequestException.Type.io);
        }
    }

    private static Map<String, String> getHeaderMap(HttpURLConnection connection){
        // The null key holds the status line and is dropped. For headers sent more than once, only
        // the first listed value is kept.
        return connection.getHeaderFields().entrySet().stream()
                .filter(e -> e.getKey() != null)
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        multiMap -> multiMap.getValue().get(0))
                );
    }

    private static InputStream getResponseBody(HttpURLConnection connection) throws HttpRequestException {
        // Every status outside 2xx yields the error stream, which may be
        // null when the server sent no body.
        int statusCode = getStatusCode(connection);
        // For error statuses HttpURLConnection's getInputStream throws, so any status outside 2xx
        // reads from the error stream instead.
        if(statusCode < 200 || statusCode >= 300) {
            return connection.getErrorStream();
        }

        try {
            return connection.getInputStream();
        } catch (IOException exception) {
            throw new HttpRequestException("Unable to read response body", exception, HttpRequestException.Type.io);
        }
    }

    /**
     * Takes no options; it exists so clients are created the same way as requests and responses.
     */
    public static class Builder {
        private Builder() {}

        public SimpleHttpClient build() {
            return new SimpleHttpClient();
        }
    }
}
