/*
 * Carries everything one zip-related object operation needs: the target bucket and key, content
 * type, source stream, the store to use, uploader, compression flag, user metadata, partition id
 * and time-to-live. Callers fill a ZipObject.Builder through its chained setters and call build(),
 * which passes the builder to the constructor so each field is copied once. The object only keeps
 * references to what it is given and never reads, copies or closes the stream or store.
 */
package com.zoho.zos.commons.entity.object.zip;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.fs.ObjectStore;

import java.io.InputStream;

public class ZipObject {
    private final ZOSBucket bucket;
    private final String key;
    private final String mimeType;
    private final InputStream inputStream;
    private final ObjectStore dfsStore;
    private final String uploadedBy;
    private final boolean compressObjects;
    private final String userMetadata;
    private final int partitionId;
    private long ttl;

    /**
     * Copies the builder's current values, so later changes to the same builder do not affect this
     * instance; fields never set on the builder arrive as null, false, 0 or 0L.
     */
    public ZipObject(Builder builder){
        this.bucket = builder.bucket;
        this.key = builder.key;
        this.mimeType = builder.mimeType;
        this.inputStream = builder.inputStream;
        this.dfsStore = builder.dfsStore;
        this.uploadedBy = builder.uploadedBy;
        this.compressObjects = builder.compressObjects;
        this.userMetadata = builder.userMetadata;
        this.partitionId = builder.partitionId;
        this.ttl = builder.ttl;
    }

    public ZOSBucket getBucket() {
        return bucket;
    }

    public String getObjectKey() {
        return key;
    }

    public String getMimeType() {
        return mimeType;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public ObjectStore getDfsStore() {
        return dfsStore;
    }

    public String getUploadedBy() {
        return uploadedBy;
    }

    public boolean isCompressObjects() {
        return compressObjects;
    }

    public String getUserMetadata() {
        return userMetadata;
    }

    /**
     * True only for a non-null, non-empty string: null and "" both give false, while " " gives
     * true because whitespace is not trimmed.
     */
    public boolean hasUserMetadata() {
        return userMetadata != null && userMetadata.length() > 0;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public long getTtl() {
        return ttl;
    }

    public static Builder builder(){
        return new Builder();
    }

    /**
     * Mutable, unsynchronized accumulator; each setter overwrites its field and returns this for
     * chaining, so calling the same setter twice keeps the last value.
     */
    public static final class Builder{
        private ZOSBucket bucket;
        private String key;
        private String mimeType;
        private InputStream inputStream;
        private ObjectStore dfsStore;
        private String uploadedBy;
        private boolean compressObjects;
        private String userMetadata;
        private int partitionId;
        private long ttl;

        public Builder(){}

        public Builder bucket(ZOSBucket bucket){
            this.bucket = bucket;
            return this;
        }

        public Builder key(String key){
            this.key = key;
            return this;
        }

        public Builder mimeType(String mimeType){
            this.mimeType = mimeType;
            return this;
        }

        public Builder inputStream(InputStream inputStream){
            this.inputStream = inputStream;
            return this;
        }
        public Builder objectStore(ObjectStore objectStore){
            this.dfsStore = objectStore;
            return this;
        }

        public Builder uploadedBy(String uploadedBy){
            this.uploadedBy = uploadedBy;
            return this;
        }
        public Builder compressObjects(boolean compressEntry){
            this.compressObjects = compressEntry;
            return this;
        }

        public Builder userMetadata(String userMetadata) {
            this.userMetadata = userMetadata;
            return this;
        }

        public Builder setPartitionId(int partitionId) {
            this.partitionId = partitionId;
            return this;
        }

        public Builder setTtl(long ttl) {
            this.ttl = ttl;
            return this;
        }

        /**
         * Performs no validation, so a missing bucket, key or stream is not detected at this
         * point.
         */
        public ZipObject build(){
            return new ZipObject(this);
        }
    }
}
