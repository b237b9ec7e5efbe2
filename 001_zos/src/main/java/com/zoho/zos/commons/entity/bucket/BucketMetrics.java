package com.zoho.zos.commons.entity.bucket;

/**
 * Holds an object count and a size. Both are set once at construction and there are no setters.
 */
public class BucketMetrics {
    private long objectsCount;
    private long size;

    public BucketMetrics(long objectsCount, long size) {
        this.objectsCount = objectsCount;
        this.size = size;
    }

    public long getObjectsCount() {
        return objectsCount;
    }

    public long getSize() {
        return size;
    }
}
