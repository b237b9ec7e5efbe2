/*
 * Holds, in final fields, the details of one storage request: its id, headers, target bucket, key,
 * key version, dataspace, an extra parameter and who made it. Instances are made only through
 * Builder. Builder's identity methods each reset the other identity fields, so the last one called
 * decides the caller kind. toBuilder copies every field back into a fresh Builder, so a variant
 * can be built from an existing request.
 */
package com.zoho.zos.sdk.application;

import com.adventnet.iam.User;

import java.util.List;
import java.util.Map;

@Deprecated
public class WebRequest {

    /**
     * This is the same map instance that was passed to withHeaders, so later changes to that map
     * show through getHeaders.
     */
    private final Map<String, List<String>> headers;

    private final String requestId;

    private final String requestedBucket;

    private final String requestedKey;

    private final String dataspace;

    private final String requestedKeyVersion;

    private final String extraParam;

    private final boolean anonymousRequest;

    private final User user;

    /**
     * Set together with user by fromUser, or alone by withZuid, in which case user is null.
     */
    private final String zuid;

    private final boolean isFromZService;

    private final ZService zService;

    private final boolean isNimbusRequest;

    /**
     * Copies each builder field. A Builder with no setters called yields null references and all
     * flags false, which marks no caller kind at all.
     */
    private WebRequest(final Builder builder) {
        this.requestId = builder.requestId;
        this.headers = builder.headers;
        this.requestedBucket = builder.requestedBucket;
        this.requestedKey = builder.requestedKey;
        this.dataspace = builder.dataspace;
        this.requestedKeyVersion = builder.keyVersion;
        this.extraParam = builder.extraParam;
        this.anonymousRequest = builder.anonymousRequest;
        this.user = builder.user;
        this.zuid = builder.zuid;
        this.isFromZService = builder.isFromZService;
        this.zService = builder.zService;
        this.isNimbusRequest = builder.isNimbusRequest;
    }

    public String getRequestId() {
        return requestId;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getRequestedBucket() {
        return requestedBucket;
    }

    public String getRequestedKey() {
        return requestedKey;
    }

    public String getDataspace() {
        return dataspace;
    }

    public String getRequestedKeyVersion() {
        return requestedKeyVersion;
    }

    public String getExtraParam() {
        return extraParam;
    }

    public boolean isAnonymousRequest() {
        return anonymousRequest;
    }

    public User getUser() {
        return user;
    }

    public String getZuid() {
        return zuid;
    }

    public boolean isFromZService() {
        return isFromZService;
    }

    public ZService getZService() {
        return zService;
    }

    public boolean isNimbusRequest() {
        return isNimbusRequest;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every field, including the identity flags, is copied, so build() on the result gives a
     * request with the same values; the headers map is shared, not copied.
     */
    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.headers = this.headers;
        builder.requestId = this.requestId;
        builder.requestedBucket = this.requestedBucket;
        builder.requestedKey = this.requestedKey;
        builder.dataspace = this.dataspace;
        builder.keyVersion = this.requestedKeyVersion;
        builder.extraParam = this.extraParam;
        builder.anonymousRequest = this.anonymousRequest;
        builder.user = this.user;
        builder.zuid = this.zuid;
        builder.isFromZService = this.isFromZService;
        builder.zService = this.zService;
        builder.isNimbusRequest = this.isNimbusRequest;
        return builder;
    }

    public static final class Builder {
        private Map<String, List<String>> headers;

        private String requestId;

        private String requestedBucket;

        private String requestedKey;

        private String dataspace;

        private String keyVersion;

        private String extraParam;

        private boolean anonymousRequest;

        private User user;

        private String zuid;

        private boolean isFromZService;

        private ZService zService;

        private boolean isNimbusRequest;

        private Builder() {
        }

        public Builder id(String id) {
            this.requestId = id;
            return this;
        }

        public Builder withHeaders(Map<String, List<String>> headers) {
            this.headers = headers;
            return this;
        }

        public Builder requestedBucket(String requestedBucket) {
            this.requestedBucket = requestedBucket;
            return this;
        }

        public Builder requestedKey(String requestedKey) {
            this.requestedKey = requestedKey;
            return this;
        }

        public Builder dataspace(String dataspace) {
            this.dataspace = dataspace;
            return this;
        }

        public Builder requestedKeyVersion(String keyVersion) {
            this.keyVersion = keyVersion;
            return this;
        }

        /**
         * Leaves user and zuid as they were, so after fromUser then asAnonymous the request is
         * anonymous but still carries that user and zuid.
         */
        public Builder asAnonymous() {
            this.anonymousRequest = true;
            this.isFromZService = false;
            this.zService = null;
            this.isNimbusRequest = false;
            return this;
        }

        /**
         * Reads the zuid from user at once, so a null user throws NullPointerException here.
         */
        public Builder fromUser(User user) {
            this.user = user;
            this.zuid = user.getZuid();
            this.anonymousRequest = false;
            this.isFromZService = false;
            this.zService = null;
            this.isNimbusRequest = false;
            return this;
        }

        public Builder withZuid(String zuid) {
            this.user = null;
            this.zuid = zuid;
            this.anonymousRequest = false;
            this.isFromZService = false;
            this.zService = null;
            this.isNimbusRequest = false;
            return this;
        }

        /**
         * Clears user and zuid, so the request is identified only by the given ZService.
         */
        public Builder fromZService(ZService zService) {
            this.user = null;
            this.zuid = null;
            this.anonymousRequest = false;
            this.isFromZService = true;
            this.zService = zService;
            this.isNimbusRequest = false;
            return this;
        }

        /**
         * Clears every other identity field, so a Nimbus request carries no user, zuid or
         * ZService.
         */
        public Builder fromNimbus() {
            this.user = null;
            this.zuid = null;
            this.anonymousRequest = false;
            this.isFromZService = false;
            this.zService = null;
            this.isNimbusRequest = true;
            return this;
        }

        public Builder withExtraParam(String extraParam) {
            this.extraParam = extraParam;
            return this;
        }

        public WebRequest build() {
            return new WebRequest(this);
        }
    }
}
