/*
 * Holds a request for asynchronous preview or thumbnail generation. It pairs an object's bucket
 * name, key and version with the conversion request parameters from the viewer event protobuf.
 * Instances come only from the nested Builder, whose build() rejects a missing conversion
 * parameter before the private constructor copies the fields. As with the async deletion
 * parameter, the version getter maps a null or empty version to "NV".
 */
package com.zoho.zos.commons.preview;

import com.zoho.viewer.event.ConversionEventProto;

public class AsyncPreviewOrThumbnailGenParam {
    private final String bucketName;
    private final String objectKey;
    private final String objectVersion;
    private final ConversionEventProto.RequestParams conversionRequestParam;

    private AsyncPreviewOrThumbnailGenParam(Builder builder) {
        this.bucketName = builder.bucketName;
        this.objectKey = builder.objectKey;
        this.objectVersion = builder.objectVersion;
        this.conversionRequestParam = builder.conversionRequestParam;
    }

    /**
     * A version set explicitly to null or "" reads back as "NV", which matches the builder's
     * starting value.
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

    public ConversionEventProto.RequestParams getConversionRequestParam() {
        return conversionRequestParam;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String bucketName;
        private String objectKey;
        private String objectVersion = "NV";
        private ConversionEventProto.RequestParams conversionRequestParam;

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

        public Builder setConversionRequestParam(ConversionEventProto.RequestParams conversionRequestParam) {
            this.conversionRequestParam = conversionRequestParam;
            return this;
        }

        public AsyncPreviewOrThumbnailGenParam build() {
            // Only the conversion parameter is checked, so bucket name, key and version may still
            // be null. build() throws IllegalArgumentException before any instance is created.
            if(this.conversionRequestParam == null) {
                throw new IllegalArgumentException("Conversion param cannot be null");
            }
            return new AsyncPreviewOrThumbnailGenParam(this);
        }
    }

}
