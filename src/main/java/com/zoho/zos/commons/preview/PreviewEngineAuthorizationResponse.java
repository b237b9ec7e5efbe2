/*
 * Carries an authorization answer that Jackson serializes under the JSON names "Owner" and
 * "IsAuthorized". Instances are created through the Builder, which holds the dataspace id as a
 * long.
 */
package com.zoho.zos.commons.preview;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PreviewEngineAuthorizationResponse {

    @JsonProperty("Owner")
    private String dataspaceId;

    @JsonProperty("IsAuthorized")
    private boolean isAuthorized;

    private PreviewEngineAuthorizationResponse(Builder builder) {
        // The long id becomes its decimal text. An id never set on the builder therefore gives "0"
        // rather than null, and setDataspaceId(42) gives "42".
        this.dataspaceId = String.valueOf(builder.dataspaceId);
        this.isAuthorized = builder.isAuthorized;
    }

    public String getDataspaceId() {
        return dataspaceId;
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private long dataspaceId;
        private boolean isAuthorized;

        public Builder setDataspaceId(long dataspaceId) {
            this.dataspaceId = dataspaceId;
            return this;
        }

        public Builder setAuthorized(boolean authorized) {
            isAuthorized = authorized;
            return this;
        }

        public PreviewEngineAuthorizationResponse build() {
            return new PreviewEngineAuthorizationResponse(this);
        }
    }
}
