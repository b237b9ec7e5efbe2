/*
 * Holds a request for asynchronous thumbnail generation. It bundles the source object, a list of
 * thumbnail parameters, the bucket that receives the results and the kind of source object. The
 * with* methods of the nested Builder gather the values, and the private constructor copies them
 * unchanged. Nothing is validated, so any field may be null.
 */
package com.zoho.zos.commons.preview;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ZOSObject;

import java.util.List;

public class AsyncThumbnailGenParam {
    private final ZOSObject zosObject;
    /**
     * This stores the same list reference given to withThumbnailParam, so changes the caller makes
     * to that list after build() are visible through the getter.
     */
    private final List<ThumbnailParam> thumbnailParams;
    private final ZOSBucket destinationBucket;
    private final ThumbnailSrcObjectType thumbnailSrcObjectType;

    private AsyncThumbnailGenParam(Builder builder) {
        this.zosObject = builder.zosObject;
        this.thumbnailParams = builder.thumbnailParam;
        this.destinationBucket = builder.destinationBucket;
        this.thumbnailSrcObjectType = builder.thumbnailSrcObjectType;
    }

    public List<ThumbnailParam> getThumbnailParams() {
        return thumbnailParams;
    }

    public ZOSObject getZosObject() {
        return zosObject;
    }

    public ZOSBucket getDestinationBucket() {
        return destinationBucket;
    }

    /**
     * The getter name differs from the field name; it returns the source object type set through
     * withThumbnailType.
     */
    public ThumbnailSrcObjectType getThumbnailType() {
        return thumbnailSrcObjectType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ZOSObject zosObject;
        private List<ThumbnailParam> thumbnailParam;
        private ZOSBucket destinationBucket;
        private ThumbnailSrcObjectType thumbnailSrcObjectType;

        public Builder withZosObject(ZOSObject zosObject) {
            this.zosObject = zosObject;
            return this;
        }

        public Builder withDestinationBucket(ZOSBucket destinationBucket) {
            this.destinationBucket = destinationBucket;
            return this;
        }

        public Builder withThumbnailParam(List<ThumbnailParam> thumbnailParam) {
            this.thumbnailParam = thumbnailParam;
            return this;
        }

        public Builder withThumbnailType(ThumbnailSrcObjectType thumbnailSrcObjectType) {
            this.thumbnailSrcObjectType = thumbnailSrcObjectType;
            return this;
        }

        public AsyncThumbnailGenParam build() {
            return new AsyncThumbnailGenParam(this);
        }
    }

}
