/*
 * Extends the authorization result for container requests with an order provider, a function that
 * takes a list of elements and returns them in the order to use. It keeps its own copies of the
 * result type, error message, cache control, key, custom headers and resource domain flag. It
 * overrides the matching getters and builder setters to use those copies. When no provider is set,
 * the default returns the given list unchanged.
 */
package com.zoho.zos.sdk.application.rest;

import com.zoho.zos.commons.entity.element.ZOSElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ContainerAuthorizationResult extends AuthorizationResult {

    private final ResultType resultType;
    private final String errorMessage;
    private final String cacheControl;
    private final long encryptionDecryptionKey;
    private final Function<List<ZOSElement>, List<ZOSElement>> orderProvider;
    private final Map<String, String> customHeaders;
    private static final int MAX_CUSTOM_HEADERS = 20;
    private final boolean allowResourceDomainRequests;
    /**
     * Identity function: the same list instance comes back, so no copy or reordering happens
     * unless a caller supplies its own provider.
     */
    private static final Function<List<ZOSElement>, List<ZOSElement>> DEFAULT_ORDER_PROVIDER = elements -> elements;

    /**
     * Copies only the fields this class declares. Its implicit super call runs the parent's public
     * no-argument constructor, so inherited getters that are not overridden, such as
     * getStorageType or getZipHandler, read parent fields left at their defaults.
     */
    private ContainerAuthorizationResult(ContainerAuthorizationResult.Builder builder) {
        this.resultType = builder.resultType;
        this.errorMessage = builder.errorMessage;
        this.cacheControl = builder.cacheControl;
        this.encryptionDecryptionKey = builder.encryptionDecryptionKey;
        this.orderProvider = builder.orderProvider;
        this.customHeaders = Collections.unmodifiableMap(builder.customHeaders);
        this.allowResourceDomainRequests = builder.allowResourceDomainRequests;
    }

    @Override
    public ResultType getResultType() {
        return resultType;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getCacheControl() {
        return cacheControl;
    }

    @Override
    public long getEncryptionDecryptionKey() {
        return encryptionDecryptionKey;
    }

    @Override
    public Map<String, String> getCustomHeaders() {
        return customHeaders;
    }

    @Override
    public boolean isAllowResourceDomainRequests() {
        return allowResourceDomainRequests;
    }

    public Function<List<ZOSElement>, List<ZOSElement>> getOrderProvider() {
        return orderProvider;
    }

    public static ContainerAuthorizationResult.Builder builder() {
        return new ContainerAuthorizationResult.Builder();
    }

    /**
     * Returns the subclass builder typed as the parent builder, so callers must cast to reach
     * withOrderProvider. The headers map is copied, so edits on the new builder stay out of this
     * result.
     */
    @Override
    public AuthorizationResult.Builder toBuilder() {
        ContainerAuthorizationResult.Builder builder =
                new ContainerAuthorizationResult.Builder();
        builder.resultType = this.resultType;
        builder.cacheControl = this.cacheControl;
        builder.errorMessage = this.errorMessage;
        builder.encryptionDecryptionKey = this.encryptionDecryptionKey;
        builder.orderProvider = this.orderProvider;
        builder.customHeaders = new HashMap<>(this.customHeaders);
        builder.allowResourceDomainRequests = this.allowResourceDomainRequests;
        return builder;
    }

    public static class Builder extends AuthorizationResult.Builder {

        private Builder() {
            // Private constructor
        }

        private ResultType resultType;
        private String errorMessage;
        private String cacheControl;
        private long encryptionDecryptionKey = -1;
        /**
         * withOrderProvider accepts null, which replaces this default and makes getOrderProvider
         * return null.
         */
        private Function<List<ZOSElement>, List<ZOSElement>> orderProvider = DEFAULT_ORDER_PROVIDER;
        private Map<String, String> customHeaders = new HashMap<>();
        private boolean allowResourceDomainRequests = false;

        @Override
        public ContainerAuthorizationResult.Builder withResultType(ResultType resultType) {
            this.resultType = resultType;
            return this;
        }

        @Override
        public ContainerAuthorizationResult.Builder withErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        @Override
        public ContainerAuthorizationResult.Builder withCacheControl(String cacheControl) {
            this.cacheControl = cacheControl;
            return this;
        }

        @Override
        public ContainerAuthorizationResult.Builder withEncryptionDecryptionKey(long encryptionDecryptionKey) {
            this.encryptionDecryptionKey = encryptionDecryptionKey;
            return this;
        }

        /**
         * Declared to return the parent builder type, so in a chain withOrderProvider has to come
         * before this call or follow a cast.
         */
        @Override
        public AuthorizationResult.Builder allowResourceDomain(boolean allowResourceDomainRequests) {
            this.allowResourceDomainRequests = allowResourceDomainRequests;
            return this;
        }

        /**
         * Same inclusive 20-entry limit as the parent, checked against this class's own constant;
         * the map is stored without copying.
         */
        @Override
        public AuthorizationResult.Builder withCustomHeaders(Map<String, String> customHeaders) {
            int maxSize = MAX_CUSTOM_HEADERS;
            if (maxSize < customHeaders.size()) {
                throw new IllegalArgumentException("Custom headers exceeds the max limit");
            }
            this.customHeaders = customHeaders;
            return this;
        }

        public ContainerAuthorizationResult.Builder withOrderProvider(Function<List<ZOSElement>, List<ZOSElement>> orderProvider) {
            this.orderProvider = orderProvider;
            return this;
        }

        /**
         * Setters not overridden here, such as withStorageType or withZipHandler, store into the
         * parent builder's fields, which this build does not read.
         */
        @Override
        public ContainerAuthorizationResult build() {
            return new ContainerAuthorizationResult(this);
        }
    }
}
