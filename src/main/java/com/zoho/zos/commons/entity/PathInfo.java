/*
 * An immutable value that records where a stored block lives and how it was written. It holds the
 * user and service ids, the on-disk file name, the block id, and whether the block is compressed
 * and encrypted.
 */
package com.zoho.zos.commons.entity;

public final class PathInfo {
    private final String userId;
    private final String serviceId;
    private final String fileNameOnDisk;
    private final String blockId;
    private final boolean compressed;
    private final boolean encrypted;

    /**
     * No argument is checked, so null strings are stored and returned as given.
     */
    public PathInfo(String userId, String serviceId, String fileNameOnDisk, String blockId, boolean compressed, boolean encrypted) {
        this.userId = userId;
        this.serviceId = serviceId;
        this.fileNameOnDisk = fileNameOnDisk;
        this.blockId = blockId;
        this.compressed = compressed;
        this.encrypted = encrypted;
    }

    public String userId() {
        return userId;
    }

    public String serviceId() {
        return serviceId;
    }

    public String fileNameOnDisk() {
        return fileNameOnDisk;
    }

    public String blockId() {
        return blockId;
    }

    public boolean compressed() {
        return compressed;
    }

    public boolean encrypted() {
        return encrypted;
    }
}
