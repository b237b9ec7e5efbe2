/*
 * Holds the bucket name, key and optional version that identify an object to delete. Instances
 * come only from the nested builder, whose build call checks the required values before copying
 * all three into final fields.
 */
package com.zoho.zos.commons.entity.object;

/**
 * The parameters object to delete an object
 */
public class RemoveObjectParams {

    private final String bucketName;

    private final String key;

    /**
     * May be null, because build does not require a version.
     */
    private final String version;

    /**
     * Private, so every instance passes through Builder.build and its required-field checks.
     */
    private RemoveObjectParams(Builder builder) {
        this.bucketName = builder.bucketName;
        this.key = builder.key;
        this.version = builder.version;
    }

    public String getBucketName() {
        return this.bucketName;
    }

    public String getKey() {
        return this.key;
    }

    public String getVersion() {
        return this.version;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String bucketName;

        private String key;

        private String version;

        private Builder() {

        }

        public Builder setBucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public RemoveObjectParams build() {
            // Bucket name is checked before key, so when both are missing the error names the
            // bucket. Only null is rejected; an empty string passes.
            if (bucketName == null) {
                throw new IllegalArgumentException("Bucket name param is required");
            }
            if (key == null) {
                throw new IllegalArgumentException("key param is required");
            }
            return new RemoveObjectParams(this);
        }
    }
}
