/*
 * Immutable record of one bucket partition: the bucket's id, the partition number and whether the
 * partition is active. The constructor is private, so instances come only from Builder.build.
 * toBuilder copies all three values into a fresh Builder, so a modified copy can be built without
 * changing the original.
 */
package com.zoho.zos.commons.entity.bucket;

public class ZOSBucketPartition {
    private final long zosBucketId;
    private final int partitionId;
    private final boolean isActive;

    private ZOSBucketPartition(Builder builder) {
        zosBucketId = builder.zosBucketId;
        partitionId = builder.partitionId;
        isActive = builder.isActive;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new ZOSBucketPartition.Builder().setPartitionId(this.partitionId)
                .setActive(this.isActive).setZosBucketId(this.zosBucketId);
    }

    public long getZosBucketId() {
        return zosBucketId;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Fields start at 0 and false, so build with no setters called yields bucket 0, partition 0,
     * inactive; each setter returns the same builder for chaining.
     */
    public static class Builder {
        private long zosBucketId;
        private int partitionId;
        private boolean isActive;

        public Builder setZosBucketId(long zosBucketId) {
            this.zosBucketId = zosBucketId;
            return this;
        }

        public Builder setPartitionId(int partitionId) {
            this.partitionId = partitionId;
            return this;
        }

        public Builder setActive(boolean active) {
            isActive = active;
            return this;
        }

        public ZOSBucketPartition build() {
            return new ZOSBucketPartition(this);
        }
    }
}
