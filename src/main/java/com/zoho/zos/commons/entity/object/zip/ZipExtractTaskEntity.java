/*
 * Describes one zip-extraction request: the source bucket and key, an optional key prefix for
 * extracted entries, the uploader, and flags for compression, metadata copying, TTL inheritance
 * and DFS storage type. Instances are immutable and are created either by Jackson from snake_case
 * JSON through the annotated constructor or through Builder. The two paths differ in defaults: a
 * JSON body without "compress_objects" gives false, while Builder defaults it to true.
 * Serialization leaves out properties that Jackson treats as holding default values.
 */
package com.zoho.zos.commons.entity.object.zip;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.zos.sdk.application.rest.StorageType;

/**
 * Represents payload structure for extracting zip.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class ZipExtractTaskEntity {

    @JsonProperty("bucket_name")
    private final String bucketName;

    /**
     * Prepended unchanged to every zip entry name to form the new object key; null or empty means
     * entries keep their own names.
     */
    @JsonProperty("prefix")
    private final String prefix;

    @JsonProperty("key")
    private final String key;

    @JsonProperty("uploaded_by")
    private final String uploadedBy;

    /**
     * Passed to every extracted ZipObject as its compression setting.
     */
    @JsonProperty("compress_objects")
    private final boolean compressObjects;

    /**
     * When true and the zip object has user metadata, that metadata is copied onto every extracted
     * entry.
     */
    @JsonProperty("replicate_metadata")
    private final boolean replicateMetadata;

    /**
     * A DFSStorageType value chooses the DFS client type used for writing; other values or null
     * fall back to the bucket's grid.
     */
    @JsonProperty("storage_type")
    private final StorageType storageType;

    /**
     * Applied only when the source object's TTL is above zero.
     */
    @JsonProperty("inherit_ttl")
    private final boolean inheritTTL;

    /**
     * Parameter order is bucketName, key, prefix, which differs from the field order; key and
     * prefix are both Strings, so swapping them still compiles but changes meaning.
     */
    public ZipExtractTaskEntity(@JsonProperty("bucket_name") final String bucketName,
                                @JsonProperty("key") final String key,
                                @JsonProperty("prefix") final String prefix,
                                @JsonProperty("uploaded_by") final String uploadedBy,
                                @JsonProperty("compress_objects") final boolean compressObjects,
                                @JsonProperty("replicate_metadata") final boolean replicateMetadata,
                                @JsonProperty("storage_type") final StorageType storageType,
                                @JsonProperty("inherit_ttl") final boolean inheritTTL) {
        this.bucketName = bucketName;
        this.key = key;
        this.uploadedBy = uploadedBy;
        this.compressObjects = compressObjects;
        this.replicateMetadata = replicateMetadata;
        this.prefix = prefix;
        this.storageType = storageType;
        this.inheritTTL = inheritTTL;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public boolean isCompressObjects() {
        return compressObjects;
    }

    public boolean isReplicateMetadata() {
        return replicateMetadata;
    }

    public String getUploadedBy() {
        return uploadedBy;
    }

    public String getPrefix() {
        return prefix;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public boolean shouldInheritTTL() {
        return inheritTTL;
    }

    public static Builder builder() {
        return new Builder();
    }

    public final static class Builder {
        private String bucketName;
        private String key;
        private String prefix;
        private String uploadedBy;
        /**
         * Builder-made tasks compress extracted objects unless told not to, unlike JSON input
         * where a missing flag means false.
         */
        private boolean compressObjects = true;
        private boolean replicateMetadata = false;
        private StorageType storageType;
        private boolean inheritTTL = false;

        public Builder bucketName(final String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder key(final String key) {
            this.key = key;
            return this;
        }

        public Builder uploadedBy(final String uploadedBy) {
            this.uploadedBy = uploadedBy;
            return this;
        }

        public Builder compressObjects(final boolean compressEntry) {
            this.compressObjects = compressEntry;
            return this;
        }

        public Builder replicateMetadata(final boolean replicateMetadata) {
            this.replicateMetadata = replicateMetadata;
            return this;
        }

        public Builder prefix(final String prefix) {
          this.prefix = prefix;
          return this;
        }

        public Builder storageType(final StorageType storageType) {
            this.storageType = storageType;
            return this;
        }

        public Builder inheritTTL(final boolean inheritTTL) {
            this.inheritTTL = inheritTTL;
            return this;
        }

        public ZipExtractTaskEntity build() {
            // Arguments must follow the constructor's order, with key before prefix.
            return new ZipExtractTaskEntity(bucketName, key, prefix, uploadedBy, compressObjects, replicateMetadata, storageType, inheritTTL);
        }
    }
}
