/*
 * Mutable bean filled field by field through setters after the no-argument constructor, then read
 * back by callers of a version listing. Nothing is computed or validated: size starts at 0, latest
 * at false and the references at null.
 */
package com.zoho.zos.commons.entity.object;

import java.util.Date;

/**
 * Listing fields of one version of a key, as returned by listKeyVersions.
 */
public class VersionSummary {

    private long size;
    private String versionId;
    private String etag;
    private String storageClass;
    /**
     * Holds the Date that was set rather than a copy, so changing it elsewhere also changes this
     * summary.
     */
    private Date lastModified;
    /**
     * Nothing in this class ensures that only one summary per key is marked latest; that rests
     * with whoever sets it.
     */
    private boolean latest;

    public VersionSummary() {
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * True for the newest version of the key.
     */
    public boolean isLatest() {
        return latest;
    }

    public void setLatest(boolean latest) {
        this.latest = latest;
    }

    /**
     * Prints versionId first, out of field order, and includes every field.
     */
    @Override
    public String toString() {
        return "VersionSummary{" +
                "versionId='" + versionId + '\'' +
                ", size=" + size +
                ", etag='" + etag + '\'' +
                ", storageClass='" + storageClass + '\'' +
                ", lastModified=" + lastModified +
                ", latest=" + latest +
                '}';
    }
}
