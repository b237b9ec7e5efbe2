/*
 * Carries the outcome of authorizing one web request: allow or deny, an error message, cache
 * headers, an encryption key, extra response headers, a client redirection, a storage type, a zip
 * handler and a flag for resource domain requests. Instances come from a builder. toBuilder copies
 * an existing result back into a fresh builder, so a caller can change a few fields and build
 * again. Subclasses such as ContainerAuthorizationResult extend both the result and its builder,
 * which is why the builder's constructor is protected.
 */
package com.zoho.zos.sdk.application.rest;

import com.zoho.zos.commons.entity.object.zip.ZipHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AuthorizationResult {

    private ResultType result;
    private ClientRedirection clientRedirection;
    private String errorMessage;
    private String cacheControl;
    private String nimbusCacheControl;
    /**
     * Results from the builder default to -1, the same value LegacyAuthorizationHandler uses when
     * the legacy handler returns no key. An instance made with the public no-argument constructor
     * holds 0 instead.
     */
    private long encryptionDecryptionKey;
    private Map<String, String> customHeaders;
    /**
     * Inclusive limit checked in withCustomHeaders: a map of 20 entries is accepted, and one of 21
     * throws IllegalArgumentException.
     */
    private static final int MAX_CUSTOM_HEADERS = 20;
    private StorageType storageType;
    private boolean allowResourceDomainRequests;
    private ZipHandler zipHandler;

    private AuthorizationResult(Builder builder) {
        this.result = builder.result;
        this.errorMessage = builder.errorMessage;
        this.cacheControl = builder.cacheControl;
        this.nimbusCacheControl = builder.nimbusCacheControl;
        this.encryptionDecryptionKey = builder.encryptionDecryptionKey;
        // A read-only view over the builder's map, not a copy, so the map passed to
        // withCustomHeaders stays shared with this result.
        this.customHeaders = Collections.unmodifiableMap(builder.customHeaders);
        this.clientRedirection = builder.clientRedirection;
        this.storageType = builder.storageType;
        this.allowResourceDomainRequests = builder.allowResourceDomainRequests;
        this.zipHandler = builder.zipHandler;
    }

    /**
     * Leaves every field at its Java default, so customHeaders is null and the key is 0; toBuilder
     * handles that null.
     */
    public AuthorizationResult() {
        // Default Constructor
    }

    public ResultType getResultType() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getCacheControl() {
        return cacheControl;
    }

    public String getNimbusCacheControl() {
        return nimbusCacheControl;
    }

    public long getEncryptionDecryptionKey() {
        return encryptionDecryptionKey;
    }

    public Map<String, String> getCustomHeaders() {
        return customHeaders;
    }

    public ClientRedirection getClientRedirection() {
        return clientRedirection;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public boolean isAllowResourceDomainRequests() {
        return allowResourceDomainRequests;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.result = this.result;
        builder.errorMessage = this.errorMessage;
        builder.cacheControl = this.cacheControl;
        builder.nimbusCacheControl = this.nimbusCacheControl;
        builder.encryptionDecryptionKey = this.encryptionDecryptionKey;
        // Copies the headers so that edits through the new builder cannot reach this result's map.
        // It starts an empty map when this result came from the no-argument constructor.
        builder.customHeaders = this.customHeaders == null ? new HashMap<>() : new HashMap<>(this.customHeaders);
        builder.clientRedirection = this.clientRedirection;
        builder.storageType = this.storageType;
        builder.allowResourceDomainRequests = this.allowResourceDomainRequests;
        builder.zipHandler = this.zipHandler;
        return builder;
    }

    public ZipHandler getZipHandler() {
        return zipHandler;
    }

    public static class Builder {
        private ResultType result;
        private String errorMessage;
        private String cacheControl;
        private String nimbusCacheControl;
        private long encryptionDecryptionKey = -1;
        private ClientRedirection clientRedirection;
        private StorageType storageType;
        private Map<String, String> customHeaders = new HashMap<>();
        private boolean allowResourceDomainRequests = false;
        private ZipHandler zipHandler;

        protected Builder() {
            // Default constructor is protected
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

        public Builder withNimbusCacheControl(String nimbusCacheControl) {
            this.nimbusCacheControl = nimbusCacheControl;
            return this;
        }

        public Builder withEncryptionDecryptionKey(long key) {
            this.encryptionDecryptionKey = key;
            return this;
        }

        /**
         * A null map throws NullPointerException at the size check, before anything is stored.
         */
        public Builder withCustomHeaders(Map<String, String> customHeaders) {
            int maxSize = MAX_CUSTOM_HEADERS;
            if (maxSize < customHeaders.size()) {
                throw new IllegalArgumentException("Custom headers exceeds the max limit");
            }
            this.customHeaders = customHeaders;
            return this;
        }

        public Builder withClientRedirection(ClientRedirection clientRedirection) {
            this.clientRedirection = clientRedirection;
            return this;
        }

        public Builder withStorageType(StorageType storageType) {
            this.storageType = storageType;
            return this;
        }

        public Builder allowResourceDomain(boolean allowResourceDomainRequests) {
            this.allowResourceDomainRequests = allowResourceDomainRequests;
            return this;
        }

        public AuthorizationResult build() {
            return new AuthorizationResult(this);
        }

        public Builder withZipHandler(ZipHandler zipHandler) {
            this.zipHandler = zipHandler;
            return this;
        }
    }
}
