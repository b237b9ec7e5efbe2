/*
 * Holds a dataspace id, a bucket GUID and a resource id, assembled through the nested Builder. Any
 * field left unset stays null, because neither build() nor the constructor checks them.
 */
package com.zoho.zos.commons.preview;

public class PreviewFileInfo {
    private final String dataspaceId;
    private final String bucketGuid;
    private final String resourceId;

    /**
     * This constructor is public, unlike those of the async parameter classes, so an instance can
     * also be made directly from a Builder without calling build().
     */
    public PreviewFileInfo(Builder builder) {
        dataspaceId = builder.dataspaceId;
        bucketGuid = builder.bucketGuid;
        resourceId = builder.resourceId;
    }

    public String getDataspaceId() {
        return dataspaceId;
    }

    public String getBucketGuid() {
        return bucketGuid;
    }

    public String getResourceId() {
        return resourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String dataspaceId;
        private String bucketGuid;
        private String resourceId;

        public Builder setDataspaceId(String dataspaceId) {
            this.dataspaceId = dataspaceId;
            return this;
        }

        public Builder setBucketGuid(String bucketGuid) {
            this.bucketGuid = bucketGuid;
            return this;
        }

        public Builder setResourceId(String resourceId) {
            this.resourceId = resourceId;
            return this;
        }

        public PreviewFileInfo build() {
            return new PreviewFileInfo(this);
        }
    }
}
