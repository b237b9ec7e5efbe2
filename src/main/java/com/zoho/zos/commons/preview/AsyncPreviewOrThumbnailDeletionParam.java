/*
 * Holds the inputs for deleting an object's preview and/or thumbnail asynchronously: a bucket
 * name, an object key, a version and two exclusion flags. Callers get a Builder from builder(),
 * set the fields in any order and call build(). The private constructor copies every builder field
 * into the final fields without any checks. The version getter substitutes "NV" whenever the
 * stored version is null or empty, so readers never get a missing version.
 */
package com.zoho.zos.commons.preview;

public class AsyncPreviewOrThumbnailDeletionParam {
    private final String bucketName;
    private final String objectKey;
    private final String objectVersion;
    private final boolean excludePreview;
    private final boolean excludeThumbnail;

    private AsyncPreviewOrThumbnailDeletionParam(Builder builder) {
        this.bucketName = builder.bucketName;
        this.objectKey = builder.objectKey;
        this.objectVersion = builder.objectVersion;
        this.excludePreview = builder.excludePreview;
        this.excludeThumbnail = builder.excludeThumbnail;
    }

    /**
     * The builder starts at "NV", but setObjectVersion(null) or setObjectVersion("") overwrites
     * that default, so both cases are mapped back here. For example, a builder given "" still
     * yields "NV".
     */
    public String getObjectVersion() {
        if (objectVersion == null || objectVersion.isEmpty()) {
            return "NV";// default version
        }
        return objectVersion;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public boolean isExcludePreview() {
        return excludePreview;
    }

    public boolean isExcludeThumbnail() {
        return excludeThumbnail;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String bucketName;
        private String objectKey;
        private String objectVersion = "NV";
        private boolean excludePreview = false;
        private boolean excludeThumbnail = false;

        public Builder setBucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder setObjectKey(String objectKey) {
            this.objectKey = objectKey;
            return this;
        }

        public Builder setObjectVersion(String objectVersion) {
            this.objectVersion = objectVersion;
            return this;
        }

        public Builder setExcludePreview(boolean excludePreview) {
            this.excludePreview = excludePreview;
            return this;
        }

        public Builder setExcludeThumbnail(boolean excludeThumbnail) {
            this.excludeThumbnail = excludeThumbnail;
            return this;
        }

        public AsyncPreviewOrThumbnailDeletionParam build() {
            // Nothing is required, so bucketName and objectKey stay null if their setters were
            // never called.
            return new AsyncPreviewOrThumbnailDeletionParam(this);
        }
    }

}
