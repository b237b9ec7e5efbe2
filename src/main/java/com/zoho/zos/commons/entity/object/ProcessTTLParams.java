/*
 * Holds the bucket name, prefix and TTL for TTL processing, built only through the nested Builder,
 * whose setters check each value as it is set. build() checks nothing, so a field whose setter was
 * never called stays null, or 0 for ttl.
 */
package com.zoho.zos.commons.entity.object;

import com.zoho.zos.sdk.application.pojo.cors.Validate;

public class ProcessTTLParams {

    private final String bucketName;
    private final String prefix;
    private final long ttl;

    /**
     * Private, so instances come only from Builder.build(), which copies the builder's current
     * values into final fields.
     */
    private ProcessTTLParams(Builder builder) {
        this.bucketName = builder.bucketName;
        this.prefix = builder.prefix;
        this.ttl = builder.ttl;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getPrefix() {
        return prefix;
    }

    public long getTtl() {
        return ttl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String bucketName;
        private String prefix;
        private long ttl;

        private Builder() {
        }

        public Builder setBucketName(String bucketName) {
            Validate.paramNotBlank(bucketName, "bucketName");
            this.bucketName = bucketName;
            return this;
        }

        public Builder setPrefix(String prefix) {
            Validate.paramNotBlank(prefix, "prefix");
            this.prefix = prefix;
            return this;
        }

        public Builder setTtl(long ttl) {
            // Zero and negatives are rejected, so setTtl(0) throws and setTtl(1) is accepted; the
            // check runs before the assignment, so a rejected call leaves the earlier value in
            // place.
            if (ttl <= 0) {
                throw new IllegalArgumentException("TTL must be greater than 0");
            }
            this.ttl = ttl;
            return this;
        }

        /**
         * Later setter calls on the same builder don't change an instance that was already built.
         */
        public ProcessTTLParams build() {
            return new ProcessTTLParams(this);
        }
    }
}
