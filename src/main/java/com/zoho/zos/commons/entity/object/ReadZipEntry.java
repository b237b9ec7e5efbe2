/*
 * Carries the four strings needed to pick one entry out of a zipped object, gathered through a
 * fluent Builder and copied once into final fields by the private constructor. Each with-method
 * overwrites its field and returns the same builder, so calls chain in any order, and fields never
 * set stay null. build does no checking, so a missing bucket, key or entry name only shows up
 * where the value is used.
 */
package com.zoho.zos.commons.entity.object;

/**
 * Immutable description of one entry to read from a zip file stored as an object: the object's
 * bucket, key and optional version, and the entry's name inside the zip.
 */
public class ReadZipEntry {

    private final String bucketName;
    private final String key;
    private final String version;
    private final String entryName;

    private ReadZipEntry(Builder builder) {
        this.bucketName = builder.bucketName;
        this.key = builder.key;
        this.version = builder.version;
        this.entryName = builder.entryName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    /**
     * Null reads the latest version.
     */
    public String getVersion() {
        return version;
    }

    public String getEntryName() {
        return entryName;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builder can be reused: build reads its current fields each time, so later calls yield
     * new entries without changing ones already built.
     */
    public static final class Builder {
        private String bucketName;
        private String key;
        private String version;
        private String entryName;

        public Builder() {
        }

        public Builder withBucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder withKey(String key) {
            this.key = key;
            return this;
        }

        public Builder withVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder withEntryName(String entryName) {
            this.entryName = entryName;
            return this;
        }

        public ReadZipEntry build() {
            return new ReadZipEntry(this);
        }
    }
}
