/*
 * Carries the bucket, container and element names, a new time to live and an optional container
 * version for a TTL change, built immutably through a chained Builder. The names pass through
 * Validate.paramNotBlank and the TTL must be positive when its setter is called. build() checks
 * nothing, so an unset TTL arrives as 0 and unset names as null.
 */
package com.zoho.zos.commons.entity.element;

import com.zoho.zos.sdk.application.pojo.cors.Validate;

public class UpdateElementTTLParams {

    private final String bucketName;
    private final String containerName;
    private final String elementName;
    private final long ttl;
    private final String containerVersion;


    private UpdateElementTTLParams(Builder builder) {
        this.bucketName = builder.bucketName;
        this.containerName = builder.containerName;
        this.elementName = builder.elementName;
        this.ttl = builder.ttl;
        this.containerVersion=builder.containerVersion;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getContainerName() {
        return containerName;
    }

    public String getElementName() {
        return elementName;
    }

    public long getTtl() {
        return ttl;
    }

    public String getContainerVersion() {
        return containerVersion;
    }

    public static Builder builder() {
        return new Builder();
    }


    public static final class Builder {

        private String bucketName;
        private String containerName;
        private String elementName;
        private long ttl;
        /**
         * Defaults to null here, whereas GetElementParams.Builder starts its container version as
         * an empty string.
         */
        private String containerVersion;

        private Builder() {
        }

        public Builder setBucketName(String bucketName) {
            Validate.paramNotBlank(bucketName, "bucketName");
            this.bucketName = bucketName;
            return this;
        }

        public Builder setContainerName(String containerName) {
            Validate.paramNotBlank(containerName, "containerName");
            this.containerName = containerName;
            return this;
        }

        public Builder setElementName(String elementName) {
            Validate.paramNotBlank(elementName, "elementName");
            this.elementName = elementName;
            return this;
        }

        /**
         * Rejects zero and negatives before storing. For example, setTtl(0) throws
         * IllegalArgumentException and leaves the earlier value in place.
         */
        public Builder setTtl(long ttl) {
            if (ttl <= 0) {
                throw new IllegalArgumentException("TTL must be greater than 0");
            }
            this.ttl = ttl;
            return this;
        }

        public Builder setContainerVersion(String containerVersion) {
            this.containerVersion = containerVersion;
            return this;
        }

        /**
         * Copies the builder's current values. The builder stays usable, so further setters and
         * another build() give a separate instance.
         */
        public UpdateElementTTLParams build() {
            return new UpdateElementTTLParams(this);
        }

    }


}
