package com.zoho.zos.sdk.application.request;

/**
 * Unlike the request classes here, it has no toBuilder and its builder checks nothing.
 */
public class UpdateBucketPartitionParams {

    private final String bucketName;
    private final int maxPartition;

    private UpdateBucketPartitionParams(Builder builder) {
        this.bucketName = builder.bucketName;
        this.maxPartition = builder.maxPartition;
    }

    public String getBucketName() {
        return bucketName;
    }

    public int getMaxPartition() {
        return maxPartition;
    }


    /**
     * Create a new {@code UpdateBucketPartitionParams.Builder}
     */
    public static UpdateBucketPartitionParams.Builder builder() {
        return new UpdateBucketPartitionParams.Builder();
    }


    public static class Builder {
        private String bucketName;
        /**
         * Defaults to 0 if setMaxPartition is never called; negative values are also accepted.
         */
        private int maxPartition;

        /**
         * Set the bucketName
         * @param bucketName string containing a bucketName
         * @return the {@code Builder} instance
         */
        public Builder setBucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        /**
         * Set the maxPartition value
         * @param maxPartition integer representing the maximum partition value
         * @return the {@code Builder} instance
         */
        public Builder setMaxPartition(int maxPartition) {
            this.maxPartition = maxPartition;
            return this;
        }

        /**
         * Create an new {@link UpdateBucketPartitionParams} instance based on the
         * builder's parameters
         *
         * @return the built {@link UpdateBucketPartitionParams} instance
         */
        public UpdateBucketPartitionParams build() {
            // Builds even with a null bucketName or a zero maxPartition.
            return new UpdateBucketPartitionParams(this);
        }
    }

}
