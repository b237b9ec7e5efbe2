/*
 * Carries a bucket name and a list of ObjectInfo entries to remove, built through a Builder with
 * no validation. withObjectInfo stores an unmodifiable view of the caller's list, so later changes
 * to that list still show through. The list defaults to an empty ArrayList, and toBuilder copies
 * both references into a new Builder.
 */
package com.zoho.zos.commons.entity.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RemoveObjectsRequest {
    private final String bucketName;
    private final List<ObjectInfo> objectInfoList;

    private RemoveObjectsRequest(Builder builder) {
        this.bucketName = builder.bucketName;
        this.objectInfoList = builder.objectInfoList;
    }

    public String getBucketName() {
        return bucketName;
    }

    public List<ObjectInfo> getObjectInfoList() {
        return objectInfoList;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.bucketName = this.bucketName;
        builder.objectInfoList = this.objectInfoList;
        return builder;
    }

    public static final class Builder {
        private String bucketName;
        private List<ObjectInfo> objectInfoList = new ArrayList<>();

        private Builder() {
        }

        public Builder withBucket(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder withObjectInfo(List<ObjectInfo> objectInfos) {
            // Collections.unmodifiableList throws NullPointerException for a null list. It wraps
            // the list rather than copying it.
            this.objectInfoList = Collections.unmodifiableList(objectInfos);
            return this;
        }

        /**
         * No checks are made, so the bucket name may be null.
         */
        public RemoveObjectsRequest build() {
            return new RemoveObjectsRequest(this);
        }
    }
}
