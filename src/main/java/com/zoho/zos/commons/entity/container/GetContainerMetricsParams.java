/*
 * Names the container whose metrics are wanted: bucket and container name are required, the
 * version is optional. build() enforces the two required names, and getContainerVersion wraps the
 * version so callers test for presence instead of checking for null.
 */
package com.zoho.zos.commons.entity.container;

import java.util.Optional;

public class GetContainerMetricsParams {

    private String bucketName;
    private String containerName;
    private String containerVersion;

    public GetContainerMetricsParams(Builder builder) {
        this.bucketName = builder.bucketName;
        this.containerName = builder.containerName;
        this.containerVersion = builder.containerVersion;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getContainerName() {
        return containerName;
    }

    /**
     * Empty when withContainerVersion was never called or was given null.
     */
    public Optional<String> getContainerVersion() {
        return Optional.ofNullable(containerVersion);
    }

    //region Builder
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String bucketName;
        private String containerName;
        private String containerVersion;

        public Builder withBucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder withContainerName(String containerName) {
            this.containerName = containerName;
            return this;
        }

        public Builder withContainerVersion(String containerVersion) {
            this.containerVersion = containerVersion;
            return this;
        }

        /**
         * The bucket is checked before the container, so with both missing the message names the
         * bucket; only null is rejected, so an empty name passes.
         */
        public GetContainerMetricsParams build() {
            if (bucketName == null) {
                throw new IllegalArgumentException("Bucket name param is required");
            }
            if (containerName == null) {
                throw new IllegalArgumentException("Container name param is required");
            }
            return new GetContainerMetricsParams(this);
        }
    }
    //endregion
}
