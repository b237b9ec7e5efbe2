/*
 * Carries an authorization decision as an immutable value: a result type, an optional error
 * message and cache-control string, a long key and up to 20 extra headers. Callers get a Builder
 * from builder(), set fields with chained with* calls and finish with build(), which copies every
 * field and wraps the header map in a read-only view. toBuilder() works the other way, seeding a
 * fresh Builder from an existing result so it can be altered and rebuilt.
 */
package com.zoho.zos.sdk.application.rest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Authorization result represents the output of the authorization handler which will be used by the SDK to handle the request
 */
public class AuthorizationResult {
    private ResultType result;

    private String errorMessage;
    private String cacheControl;
    private long   encryptionDecryptionKey;
    private Map<String, String> customHeaders;

    /**
     * Inclusive cap checked by withCustomHeaders: a map of 20 entries is accepted, one of 21 is
     * rejected.
     */
    private static final int MAX_CUSTOM_HEADERS = 20;

    private AuthorizationResult(Builder builder) {
        this.result                  = builder.result;
        this.errorMessage            = builder.errorMessage;
        this.cacheControl            = builder.cacheControl;
        this.encryptionDecryptionKey = builder.encryptionDecryptionKey;
        this.customHeaders           = Collections.unmodifiableMap(builder.customHeaders);
    }

    /**
     * Leaves every field unset, so the key is 0 rather than the builder's -1 and the header map is
     * null, a case toBuilder handles.
     */
    public AuthorizationResult() {}

    public ResultType getResultType() {
        return result;
    }
    public String getErrorMessage() {
        return errorMessage;
    }
    public String getCacheControl() {
        return cacheControl;
    }
    public long getEncryptionDecryptionKey() {
        return encryptionDecryptionKey;
    }
    public Map<String, String> getCustomHeaders() {
        return customHeaders;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.result                  = this.result;
        builder.errorMessage            = this.errorMessage;
        builder.cacheControl            = this.cacheControl;
        builder.encryptionDecryptionKey = this.encryptionDecryptionKey;
        // Copies into a new HashMap so headers added through the returned builder never reach this
        // result's read-only map.
        builder.customHeaders           = this.customHeaders == null ? new HashMap<>() : new HashMap<>(this.customHeaders);

        return builder;
    }

    public static class Builder {
        private ResultType result;
        private String errorMessage;
        private String cacheControl;
        /**
         * Stays -1 when withEncryptionDecryptionKey is never called.
         */
        private long   encryptionDecryptionKey = -1;
        private Map<String, String> customHeaders;

        protected Builder() {
            this.customHeaders = new HashMap<>();
        }

        public Builder withResultType(ResultType result) {
            this.result = result;
            return this;
        }
        public Builder withErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }
        public Builder withCacheControl(String cacheControl) {
            this.cacheControl = cacheControl;
            return this;
        }
        public Builder withEncryptionDecryptionKey(long key) {
            this.encryptionDecryptionKey = key;
            return this;
        }
        public Builder withCustomHeaders(Map<String, String> headers) {
            // A null map fails here with NullPointerException from size(); an accepted map is
            // stored itself, not copied.
            if(MAX_CUSTOM_HEADERS < headers.size()) {
                throw new IllegalArgumentException("Custom headers exceeds the max limit");
            }
            this.customHeaders = headers;
            return this;
        }

        public AuthorizationResult build() {
            return new AuthorizationResult(this);
        }
    }
}
