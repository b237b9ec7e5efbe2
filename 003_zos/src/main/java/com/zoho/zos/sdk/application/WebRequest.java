/*
 * Immutable description of one incoming storage request: request id, headers, target bucket, key,
 * key version, dataspace and caller identity. It can only be created through the nested Builder,
 * whose fields the private constructor copies one for one. The three identity setters
 * (asAnonymous, fromUser, withZuid) overwrite one another's flag, so the last one called decides
 * whether the request is anonymous.
 */
package com.zoho.zos.sdk.application;

import com.adventnet.iam.User;

import java.util.List;
import java.util.Map;

public class WebRequest {

    private final String requestId;
    private final Map<String, List<String>> headers;
    private final String requestedBucket;
    private final String requestedKey;
    private final String dataspace;
    private final String requestedKeyVersion;
    private final String extraParam;
    /**
     * True only if asAnonymous was the last identity setter called; defaults to false when none
     * was called.
     */
    private final boolean anonymousRequest;
    private final User user;
    /**
     * Filled either from the User's own zuid or given directly through withZuid; null if neither
     * was used.
     */
    private final String zuid;

    private WebRequest(Builder builder) {
        requestId = builder.requestId;
        // The builder's map reference is stored as is, so later changes to that map by the caller
        // show through getHeaders.
        headers = builder.headers;
        requestedBucket = builder.requestedBucket;
        requestedKey = builder.requestedKey;
        dataspace = builder.dataspace;
        requestedKeyVersion = builder.keyVersion;
        extraParam = builder.extraParam;
        anonymousRequest = builder.anonymousRequest;
        this.user = builder.user;
        this.zuid = builder.zuid;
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

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String requestId;
        private Map<String, List<String>> headers;
        private String requestedBucket;
        private String requestedKey;
        private String dataspace;
        private String keyVersion;
        private String extraParam;
        private boolean anonymousRequest;
        private User user;
        private String zuid;

        private Builder() {
        }

        public Builder id(final String id) {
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
         * Sets only the flag; a user or zuid set earlier stays in place and is still returned by
         * the getters.
         */
        public Builder asAnonymous() {
            this.anonymousRequest = true;
            return this;
        }

        /**
         * Requires a non-null user, since its zuid is read at once and a null reference throws
         * NullPointerException. It also clears the anonymous flag, so calling asAnonymous first
         * has no effect.
         */
        public Builder fromUser(User user) {
            this.user = user;
            this.zuid = user.getZuid();
            this.anonymousRequest = false;
            return this;
        }

        /**
         * Drops any User set earlier so that getUser returns null and only the raw zuid identifies
         * the caller; the anonymous flag is cleared as in fromUser.
         */
        public Builder withZuid(String zuid) {
            this.user = null;
            this.zuid = zuid;
            this.anonymousRequest = false;
            return this;
        }

        public Builder withExtraParam(String extraParam) {
            this.extraParam = extraParam;
            return this;
        }

        /**
         * No field is checked here; anything never set reaches the request as null, or false for
         * the anonymous flag.
         */
        public WebRequest build() {
            return new WebRequest(this);
        }
    }
}
