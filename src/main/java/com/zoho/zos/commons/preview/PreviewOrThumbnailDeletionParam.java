/*
 * Holds the parameters for deleting an object's preview and/or thumbnail once the preview file id
 * and dataspace id are known. It is built through the nested Builder without validation, and two
 * flags let a caller skip the preview or the thumbnail.
 */
package com.zoho.zos.commons.preview;

public class PreviewOrThumbnailDeletionParam {
    private final String dataspaceId;
    private final String previewFileId;
    private final String objectVersion;
    private final boolean excludePreview;
    private final boolean excludeThumbnail;

    private PreviewOrThumbnailDeletionParam(Builder builder) {
        this.previewFileId = builder.previewFileId;
        this.dataspaceId = builder.dataspaceId;
        this.objectVersion = builder.objectVersion;
        this.excludePreview = builder.excludePreview;
        this.excludeThumbnail = builder.excludeThumbnail;
    }

    public String getPreviewFileId() {
        return previewFileId;
    }

    public String getDataspaceId() {
        return dataspaceId;
    }

    /**
     * Unlike the async deletion parameter, this getter has no fallback. The builder starts at
     * "NV", but an explicit null or "" is returned exactly as it was set.
     */
    public String getObjectVersion() {
        return objectVersion;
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
        private String previewFileId;
        private String dataspaceId;
        private String objectVersion = "NV";
        /**
         * Both flags start false, so nothing is excluded unless a setter is called.
         */
        private boolean excludePreview = false;
        private boolean excludeThumbnail = false;

        public Builder setPreviewFileId(String previewFileId) {
            this.previewFileId = previewFileId;
            return this;
        }

        public Builder setDataspaceId(String dataspaceId) {
            this.dataspaceId = dataspaceId;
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

        /**
         * No field is required, so previewFileId and dataspaceId stay null if never set.
         */
        public PreviewOrThumbnailDeletionParam build() {
            return new PreviewOrThumbnailDeletionParam(this);
        }
    }

}
