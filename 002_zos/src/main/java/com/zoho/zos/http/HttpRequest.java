/*
 * Describes an immutable HTTP request that SimpleHttpClient sends. A Builder collects the method,
 * path, query parameters, headers, body, and either a full base URL or a scheme, host and port.
 * The constructor resolves those into one base URL, and getFullUrl joins it with the path and the
 * query string. toBuilder returns a builder preloaded with this request's values, so a variant can
 * be made without touching the original.
 */
package com.zoho.zos.http;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class HttpRequest {
    private final HttpMethod method;
    private final String requestPath;
    private final String baseUrl;
    private final Map<String, String> queryParams;
    private final Map<String, String> requestHeaders;
    private final byte[] requestBody;

    private HttpRequest(Builder builder) {
        this.method = builder.method;
        this.requestPath = builder.requestPath;
        if(builder.baseUrl != null)
            this.baseUrl = builder.baseUrl;
        else
            this.baseUrl = builder.scheme + "://" + builder.hostName + ':' + builder.port;
        // unmodifiableMap wraps the builder's own maps without copying them, so entries added to
        // the same builder after build() also appear in this request.
        this.queryParams = Collections.unmodifiableMap(builder.queryParams);
        this.requestHeaders = Collections.unmodifiableMap(builder.requestHeaders);
        this.requestBody = builder.requestBody;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * Empty params yield Optional.empty, so getFullUrl appends no '?'. Otherwise the pairs are
     * joined as "k=v&k2=v2" in HashMap iteration order, with keys and values written as given.
     */
    public Optional<String> getQueryString() {
        if(queryParams.isEmpty())
            return Optional.empty();
        String queryString = queryParams.entrySet().stream()
                .map(entry -> String.format("%s=%s", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining("&"));

        return Optional.of(queryString);
    }

    public String getFullUrl() {
        StringBuilder fullUrl = new StringBuilder().append(baseUrl);
        if(!baseUrl.endsWith("/"))
            fullUrl.append("/");
        fullUrl.append(requestPath);
        getQueryString().ifPresent(s -> fullUrl.append('?').append(s));
        return fullUrl.toString();
    }

    public boolean requestBodyAvailable() {
        // Only null counts as no body, so an empty array is still written by SimpleHttpClient.
        return requestBody != null;
    }

    public byte[] getRequestBody() {
        return requestBody;
    }

    /**
     * The copy keeps the method, path, params, headers, body and base URL, so build() on it needs
     * nothing set again.
     */
    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.method = this.method;
        builder.requestPath = this.requestPath;
        // The maps are copied, so adding params or headers to the new builder leaves this request
        // unchanged. Because baseUrl is copied, host, port or scheme changes on that builder have
        // no effect.
        builder.queryParams = new HashMap<>(this.queryParams);
        builder.requestHeaders = new HashMap<>(this.requestHeaders);
        builder.baseUrl = this.baseUrl;
        builder.requestBody = this.requestBody;
        return builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * With no further settings, a request is a GET over https on port 443 with an empty path.
         */
        private HttpMethod method = HttpMethod.GET;
        private String hostName;
        private String requestPath = "";
        private int port = 443;
        private Scheme scheme = Scheme.https;
        private String baseUrl;
        private Map<String, String> queryParams = new HashMap<>();
        private Map<String, String> requestHeaders = new HashMap<>();
        private byte[] requestBody;

        public Builder withMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder withHostName(String hostName) {
            this.hostName = hostName;
            return this;
        }

        public Builder withRequestPath(String requestPath) {
            this.requestPath = requestPath;
            return this;
        }

        public Builder withPort(int port) {
            this.port = port;
            return this;
        }

        public Builder withBody(byte[] requestBody) {
            this.requestBody = requestBody;
            return this;
        }

        public Builder withBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder addQueryParam(String key, String value) {
            this.queryParams.put(key, value);
            return this;
        }

        public Builder addRequestHeader(String key, String value) {
            this.requestHeaders.put(key, value);
            return this;
        }

        public HttpRequest build() {
            // A request needs either a base URL or a host name; the port and scheme always have
            // defaults.
            if(baseUrl == null && hostName == null)
                throw new IllegalArgumentException("'hostName' param is required");

            return new HttpRequest(this);
        }
    }

}
