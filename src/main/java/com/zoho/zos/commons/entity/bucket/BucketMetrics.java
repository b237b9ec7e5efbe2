package com.zoho.zos.commons.entity.bucket;

/**
 * Holds object, container and element counts and a size. All are set once at construction and there
 * are no setters.
 */
public class BucketMetrics {
    private long objectsCount;
    private long containersCount;
    private long elementsCount;
    private long size;

    public BucketMetrics(long objectsCount, long size) {
        this.objectsCount = objectsCount;
        this.size = size;
    }

    public BucketMetrics(long objectsCount, long containersCount, long elementsCount, long size) {
        this.objectsCount = objectsCount;
        this.containersCount = containersCount;
        this.elementsCount = elementsCount;
        this.size = size;
    }

    public long getObjectsCount() {
        return objectsCount;
    }

    public long getContainersCount() {
        return containersCount;
    }

    public long getElementsCount() {
        return elementsCount;
    }

    public long getSize() {
        return size;
    }
}
