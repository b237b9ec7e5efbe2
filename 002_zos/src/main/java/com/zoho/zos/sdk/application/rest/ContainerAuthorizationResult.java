/*
 * Extends the authorization result with a function that receives a list of ZOSElement values and
 * returns them in the order to use, by default returning the list unchanged. The class and its
 * Builder keep their own copies of every field and override each getter and setter. The parent's
 * fields therefore stay at the values set by its no-argument constructor, and only the overridden
 * methods see the real data. Build through builder() and the with* calls; toBuilder() copies all
 * fields, including the order provider, into a fresh Builder.
 */
package com.zoho.zos.sdk.application.rest;

import com.zoho.zos.commons.entity.element.ZOSElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * ContainerAuthorizationResult represents the output of the container authorization handler which will be used by the SDK to handle the request
 */
public class ContainerAuthorizationResult extends AuthorizationResult {
    private final ResultType                                     resultType;
    private final String                                         errorMessage;
    private final String                                         cacheControl;
    private final long                                           encryptionDecryptionKey;
    private final Function<List<ZOSElement>, List<ZOSElement>> orderProvider;
    private final Map<String, String>                            customHeaders;

    private static final int                                    MAX_CUSTOM_HEADERS    = 20;
    /**
     * Identity ordering used when withOrderProvider is never called: the same list instance comes
     * back.
     */
    private final static Function<List<ZOSElement>, List<ZOSElement>> DEFAULT_ORDER_PROVIDER = elements -> elements;

    /**
     * Implicitly runs the parent's public no-argument constructor, so the inherited fields are
     * null or zero and only the overridden getters return this object's values.
     */
    private ContainerAuthorizationResult(Builder builder) {
        this.resultType              = builder.resultType;
        this.errorMessage            = builder.errorMessage;
        this.cacheControl            = builder.cacheControl;
        this.encryptionDecryptionKey = builder.encryptionDecryptionKey;
        this.orderProvider           = builder.orderProvider;
        this.customHeaders           = Collections.unmodifiableMap(builder.customHeaders);
    }

    public ResultType getResultType() {
        return resultType;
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

    public Function<List<ZOSElement>, List<ZOSElement>> getOrderProvider() {
        return orderProvider;
    }

    public static ContainerAuthorizationResult.Builder builder() {
        return new ContainerAuthorizationResult.Builder();
    }

    /**
     * Declared as the base builder type but returns this class's Builder, whose build() yields a
     * ContainerAuthorizationResult; cast it to reach withOrderProvider.
     */
    public AuthorizationResult.Builder toBuilder() {
        Builder builder = new Builder();
        builder.resultType              = this.resultType;
        builder.cacheControl            = this.cacheControl;
        builder.errorMessage            = this.errorMessage;
        builder.encryptionDecryptionKey = this.encryptionDecryptionKey;
        builder.orderProvider           = this.orderProvider;
        // A new HashMap keeps edits on the returned builder out of this result's read-only header
        // map.
        builder.customHeaders           = new HashMap<>(this.customHeaders);

        return builder;
    }

    public static class Builder extends AuthorizationResult.Builder {
        private ResultType                                           resultType;
        private String                                               errorMessage;
        private String                                               cacheControl;
        /**
         * Default key when withEncryptionDecryptionKey is not called; the shadowed parent builder
         * field is never read by this build().
         */
        private long                                                 encryptionDecryptionKey = -1;
        private Function<List<ZOSElement>, List<ZOSElement>> orderProvider;
        private Map<String, String>                                  customHeaders;

        /**
         * The protected parent constructor also runs and fills the parent builder's own header
         * map, which this builder does not use.
         */
        private Builder() {
            this.customHeaders   = new HashMap<>();
            this.orderProvider   = DEFAULT_ORDER_PROVIDER;
        }

        @Override
        public Builder withResultType(ResultType resultType) {
            this.resultType = resultType;
            return this;
        }

        @Override
        public Builder withErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        @Override
        public Builder withCacheControl(String cacheControl) {
            this.cacheControl = cacheControl;
            return this;
        }

        @Override
        public Builder withEncryptionDecryptionKey(long encryptionDecryptionKey) {
            this.encryptionDecryptionKey = encryptionDecryptionKey;
            return this;
        }

        /**
         * Returns the base builder type, so in a chain call withOrderProvider before this; the
         * limit matches the parent: 20 entries pass, 21 throw, and a null map throws
         * NullPointerException.
         */
        @Override
        public AuthorizationResult.Builder withCustomHeaders(Map<String, String> headers) {
            if(MAX_CUSTOM_HEADERS < headers.size()) {
                throw new IllegalArgumentException("Custom headers exceeds the max limit");
            }
            this.customHeaders = headers;
            return this;
        }

        public Builder withOrderProvider(Function<List<ZOSElement>, List<ZOSElement>> function) {
            this.orderProvider = function;
            return this;
        }

        @Override
        public ContainerAuthorizationResult build() {
            return new ContainerAuthorizationResult(this);
        }
    }
}
