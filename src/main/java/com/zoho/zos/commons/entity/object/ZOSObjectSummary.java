/*
 * Holds listing metadata for one stored object: bucket, key, version, ETag, size, last-modified
 * time, storage class and a preview file id. A summary is filled either through the no-argument
 * constructor and setters, or through the nested builder, whose build() copies every builder field
 * at once. The builder sets the preview file id, and the summary itself has no setter for it.
 */
package com.zoho.zos.commons.entity.object;

import java.util.Date;

public class ZOSObjectSummary {

    private String bucketName;
    private String key;
    private String previewFileId;
    private String versionId;
    private String eTag;
    /**
     * Boxed, so a summary made through the no-argument constructor reads null here until setSize
     * is called.
     */
    private Long size;
    private Date lastModified;
    private String storageClass;

    public ZOSObjectSummary() {
    }

    /**
     * Copies each builder field as it stands. Because the builder holds the size as a primitive
     * long, a summary built this way never has a null size, and a size that was never set reads as
     * 0.
     */
    public ZOSObjectSummary(Builder builder) {
        this.bucketName = builder.bucket;
        this.key = builder.key;
        this.versionId = builder.version;
        this.lastModified = builder.lastModifiedAt;
        this.eTag = builder.etag;
        this.size = builder.contentLength;
        this.storageClass = builder.storageClass;
        this.previewFileId = builder.previewFileId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }

    /**
     * Read-only on the summary; only Builder.setPreviewFileId gives it a value.
     */
    public String getPreviewFileId() {
        return previewFileId;
    }

    /**
     * Starts a fresh, empty builder, the same as new Builder().
     */
    public static Builder configure() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "ZOSObjectSummary{" +
                "bucketName='" + bucketName + '\'' +
                ", key='" + key + '\'' +
                ", previewFileId='" + previewFileId + '\'' +
                ", versionId='" + versionId + '\'' +
                ", lastModified=" + lastModified +
                ", eTag='" + eTag + '\'' +
                ", size=" + size +
                '}';
    }

    public static class Builder {
        private String bucket;
        private String key;

        private String previewFileId;
        private String version;
        /**
         * Primitive, so it defaults to 0 when size(...) is never called.
         */
        private long contentLength;
        private String etag;
        private Date lastModifiedAt;
        private String storageClass;

        public Builder() {
            // do nothing
        }

        public Builder bucket(String bucketName) {
            this.bucket = bucketName;
            return this;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder version(String versionId) {
            this.version = versionId;
            return this;
        }

        public Builder size(long contentLength) {
            this.contentLength = contentLength;
            return this;
        }

        public Builder etag(String etag) {
            this.etag = etag;
            return this;
        }

        public Builder lastModifiedAt(Date date) {
            this.lastModifiedAt = date;
            return this;
        }

        public Builder storageClass(String storageClass) {
            this.storageClass = storageClass;
            return this;
        }

        /**
         * Unlike the other builder methods this one carries a set prefix; it is the only way a
         * summary gets its preview file id.
         */
        public Builder setPreviewFileId(String previewFileId) {
            this.previewFileId = previewFileId;
            return this;
        }

        /**
         * Each call makes a new summary from the builder's current values, so one builder can
         * produce several summaries. Fields never set stay null, except the size, which stays 0.
         */
        public ZOSObjectSummary build() {
            return new ZOSObjectSummary(this);
        }
    }
}
