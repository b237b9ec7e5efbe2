package com.zoho.zos.sdk.application.bulkop;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.sdk.application.bulkop.write.BulkWriteListener;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.rest.StorageType;

/**
 * Settings for one bulk write. For both thresholds, zero or a negative value turns the feature
 * off. The builder's default of 0 means no auto commit and no throttling.
 */
public class BulkWriteParam {
    private final ZOSBucket zosBucket;
    private final int commitThreshold;
    private final BulkWriteListener<?> bulkWriteListener;
    private final int writeThreshold;
    private final StorageType storageType;


    /**
     * No validation happens here. A builder whose withBucket was never called yields a null
     * bucket.
     */
    public BulkWriteParam(Builder tBuilder) {
        this.zosBucket = tBuilder.zosBucket;
        this.commitThreshold = tBuilder.commitThreshold;
        this.bulkWriteListener = tBuilder.bulkWriteListener;
        this.writeThreshold = tBuilder.writeThreshold;
        this.storageType = tBuilder.storageType;
    }

    public ZOSBucket getZosBucket() {
        return zosBucket;
    }

    /**
     * Returns auto commit will be done or not
     *
     * @return boolean:true -> auto commit enabled and
     * boolean:false -> auto commit disabled
     */
    public boolean isAutoCommit() {
        // Any positive threshold enables auto commit. For example, 0 or -5 disables it and 1
        // enables it.
        return (this.commitThreshold > 0);
    }

    public int getCommitThreshold() {
        return commitThreshold;
    }

    public BulkWriteListener<?> getBulkWriteListener() {
        return bulkWriteListener;
    }

    /**
     * Returns throttling will be done or not
     *
     * @return boolean:true -> throttling enabled and
     * boolean:false -> throttling disabled
     */
    public boolean isThrottle() {
        // Same rule as auto commit: any positive writeThreshold enables throttling.
        return (this.writeThreshold > 0);
    }

    public int getWriteThreshold() {
        return writeThreshold;
    }

    public StorageType getStorageType() {
        return storageType;
    }


    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ZOSBucket zosBucket;
        private int commitThreshold;
        private BulkWriteListener<?> bulkWriteListener;
        private int writeThreshold;
        private StorageType storageType;

        /**
         * Sets the given {@link ZOSBucket} instance into the local field
         *
         * @param zosBucket {@link ZOSBucket} object needs to be validated
         * @return {@link Builder} object
         * @throws ZOSException if zosBucket is null
         */
        public Builder withBucket(ZOSBucket zosBucket) throws ZOSException {
            // The field is assigned before the null check, so after the exception the builder
            // still holds null. Calling build() then produces a param without a bucket.
            this.zosBucket = zosBucket;
            if (zosBucket == null) {
                throw new ZOSException(ZOSException.ErrorCode.INVALID_PARAMS);
            }
            return this;
        }

        /**
         * Sets the commitThreshold into the local field
         *
         * @param commitThreshold -> commit threshold int value
         * @return {@link Builder} object
         */
        public Builder withCommitThreshold(int commitThreshold) {
            this.commitThreshold = commitThreshold;
            return this;
        }

        /**
         * Sets the given BulkWriteListener instance into the local field
         *
         * @param bulkWriteListener -> BulkWriteListener object
         * @return {@link Builder} object
         */
        public Builder withBulkWriteListener(BulkWriteListener<?> bulkWriteListener) {
            this.bulkWriteListener = bulkWriteListener;
            return this;
        }

        /**
         * Sets the writeThreshold into the local field
         *
         * @param writeThreshold -> write threshold int value
         * @return {@link Builder} object
         */
        public Builder withWriteThreshold(int writeThreshold) {
            this.writeThreshold = writeThreshold;
            return this;

        }

        public Builder withStorageType(StorageType storageType) {
            this.storageType = storageType;
            return this;
        }

        public BulkWriteParam build() {
            return new BulkWriteParam(this);
        }
    }
}
