/*
 * Holds the parameters for a bucket metrics query: a required bucket name, an optional key prefix
 * and which entities to select. Unlike the CORS requests it does not extend StratusRequest. Its
 * builder is reached through the static Builder.builder() because the Builder constructor is
 * private, and build() is the only place that validates anything.
 */
package com.zoho.zos.sdk.application.request;

import com.zoho.zos.commons.entity.bucket.BucketEntities;

public class GetBucketMetricsParams {

    private final String bucketName;
    private final String keyPrefix;
    private final BucketEntities selectedEntities;

    private GetBucketMetricsParams(Builder builder) {
        this.bucketName = builder.bucketName;
        this.keyPrefix = builder.keyPrefix;
        this.selectedEntities = builder.selectedEntities;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public BucketEntities getSelectedEntities() {
        return selectedEntities;
    }

    public static final class Builder {
        private String bucketName;
        private String keyPrefix;
        /**
         * Defaults to OBJECTS when setSelectedEntities is never called.
         */
        private BucketEntities selectedEntities = BucketEntities.OBJECTS;

        private Builder() {}

        public Builder setBucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder setKeyPrefix(String keyPrefix) {
            this.keyPrefix = keyPrefix;
            return this;
        }

        public Builder setSelectedEntities(BucketEntities selectedEntities) {
            this.selectedEntities = selectedEntities;
            return this;
        }

        public static Builder builder() {
            return new Builder();
        }

        public GetBucketMetricsParams build() {
            // Only null is rejected: an empty name passes, and the key prefix may stay null.
            if(this.bucketName == null)
                throw new IllegalArgumentException("Bucket name is missing in the payload");

            return new GetBucketMetricsParams(this);
        }
    }
}
