/*
 * Holds a server reply: the status code, the body stream, a read-only header map and an optional
 * close hook, all assembled through the Builder. Because it is AutoCloseable it fits
 * try-with-resources, where close() first shuts the body stream and then runs the hook. Header
 * lookups use the exact key as stored.
 */
package com.zoho.zos.http;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class HttpResponse implements AutoCloseable {

    private final int statusCode;
    private final InputStream responseBody;
    private final Map<String, String> responseHeaders;
    private final Runnable closeHandler;

    private HttpResponse(Builder builder) {
        this.statusCode = builder.statusCode;
        this.responseBody = builder.responseBody;
        this.responseHeaders = Collections.unmodifiableMap(builder.responseHeaders);
        this.closeHandler = builder.closeHandler;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public InputStream getResponseBody() {
        return responseBody;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * The lookup uses the exact map key, so a header stored under a name with different letter
     * case is not found.
     */
    public Optional<String> getResponseHeader(String key) {
        if (responseHeaders.containsKey(key)) {
            return Optional.of(responseHeaders.get(key));
        }
        return Optional.empty();
    }

    /**
     * The range is inclusive at both ends, so 200 and 299 count as success and 300 does not.
     */
    public boolean isSuccessStatus() {
        return (statusCode >= 200) && (statusCode <= 299);
    }

    /**
     * The body closes before the hook runs. If closing the body throws, the hook is skipped and
     * the exception propagates to the caller.
     */
    @Override
    public void close() throws Exception {
        if (responseBody != null) {
            responseBody.close();
        }
        if (closeHandler != null) {
            closeHandler.run();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Stays 0 unless it is set, and then isSuccessStatus reports false.
         */
        private int statusCode;
        private InputStream responseBody;
        private final Map<String, String> responseHeaders = new HashMap<>();
        private Runnable closeHandler;

        public Builder withStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder withResponseBody(InputStream responseBody) {
            this.responseBody = responseBody;
            return this;
        }

        public Builder addResponseHeader(String key, String value) {
            this.responseHeaders.put(key, value);
            return this;
        }

        /**
         * Adds each entry on top of the headers already present. Earlier headers remain, and
         * values for keys that are already present are overwritten.
         */
        public Builder setAllHeaders(Map<String, String> headers) {
            headers.forEach(this::addResponseHeader);
            return this;
        }

        public Builder withCloseHandler(Runnable closeHandler) {
            this.closeHandler = closeHandler;
            return this;
        }

        public HttpResponse build() {
            return new HttpResponse(this);
        }
    }
}
