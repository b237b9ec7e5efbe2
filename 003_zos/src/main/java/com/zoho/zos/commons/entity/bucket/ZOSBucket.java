/*
 * A mutable bean that holds one bucket's stored state, which repositories fill and read through
 * its accessors. The flags start false and grid starts null until set. policyId and lifecycleId
 * are boxed so they can be absent, and the has-checks treat null and zero alike. getGuid falls
 * back to the numeric bucketId when no guid is set, but toString prints the raw guid field.
 */
package com.zoho.zos.commons.entity.bucket;

import java.sql.Timestamp;

public class ZOSBucket {
    /**
     * This id is separate from bucketId, and getGuid falls back on bucketId, not on this field.
     */
    private long id;
    private long bucketId;
    private String guid;
    private String name;
    private long owner;
    private String dataspaceId;
    private long zsoid;
    private boolean versioned=false;
    private boolean defaultEncryptionEnabled=false;
    private String grid=null;
    private boolean objectAutoExpiration=false;
    /**
     * Stored as given; the class applies no unit or range to it and does not tie it to
     * objectAutoExpiration.
     */
    private long expirationTime;
    /**
     * Boxed Long, so it can hold null as well as a number; getPolicyId returns it unchanged, and
     * callers that unbox it must handle null.
     */
    private Long policyId;
    private Long lifecycleId;
    /**
     * createdAt is a nullable Timestamp, while updatedAt and deletedAt are primitive longs that
     * read as 0 until set.
     */
    private Timestamp createdAt;
    private long updatedAt;
    private long deletedAt;
    private boolean allowPublicRead = false;

    public ZOSBucket() {
    }

    public ZOSBucket(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGuid() {
        // Example: with guid unset and bucketId 42, this returns "42"; once any guid is set, that
        // guid is returned instead.
        if(guid==null){
            return String.valueOf(bucketId);
        }
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isVersioned() {
        return versioned;
    }

    public void setVersioned(boolean versioned) {
        this.versioned = versioned;
    }

    public String getGrid() {
        return grid;
    }

    public void setGrid(String grid) {
        this.grid = grid;
    }

    public long getBucketId() {
        return bucketId;
    }

    public void setBucketId(long bucketId) {
        this.bucketId = bucketId;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Timestamp createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isObjectAutoExpiration(){
        return objectAutoExpiration;
    }

    public void setObjectAutoExpiration(boolean objectAutoExpiration){
        this.objectAutoExpiration = objectAutoExpiration;
    }

    public long getExpirationTime(){
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime){
        this.expirationTime=expirationTime;
    }

    public long getZsoid() {
        return zsoid;
    }

    public void setZsoid(long zsoid) {
        this.zsoid = zsoid;
    }

    public long getOwner() {
        return owner;
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    public String getDataspaceId() {
        return dataspaceId;
    }

    public void setDataspaceId(String dataspaceId) {
        this.dataspaceId = dataspaceId;
    }

    public boolean isDefaultEncryptionEnabled() {
        return defaultEncryptionEnabled;
    }

    public void setDefaultEncryptionEnabled(boolean defaultEncryption) {
        this.defaultEncryptionEnabled = defaultEncryption;
    }

    /**
     * This accessor pair is named doesAllowPublicRead/allowPublicRead instead of the is/set form
     * the other flags use.
     */
    public boolean doesAllowPublicRead() {
        return allowPublicRead;
    }

    public void allowPublicRead(boolean allowPublicRead) {
        this.allowPublicRead = allowPublicRead;
    }

    public Long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(Long policyId) {
        this.policyId = policyId;
    }

    public Long getLifecycleId() {
        return lifecycleId;
    }

    public void setLifecycleId(Long lifecycleId) {
        this.lifecycleId = lifecycleId;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * A null or zero policyId counts as no policy.
     */
    public boolean hasPolicyDefined() {
        // The null check must come first, because the != 0 comparison unboxes policyId and would
        // throw on null.
        return policyId != null && policyId != 0;
    }

    /**
     * Same rule as hasPolicyDefined: a null or zero lifecycleId means none configured.
     */
    public boolean hasLifecycleConfigured() {
        return lifecycleId != null && lifecycleId != 0;
    }

    @Override
    public String toString() {
        // id, zsoid, grid, objectAutoExpiration, expirationTime, policyId, lifecycleId, updatedAt
        // and deletedAt are left out of this text.
        StringBuilder sb = new StringBuilder("ZOSBucket{");
        sb.append("bucketId=").append(bucketId);
        // This prints the raw field, so an unset guid shows as null here even though getGuid would
        // return the bucketId.
        sb.append(", guid='").append(guid).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", owner=").append(owner);
        sb.append(", dataspaceId='").append(dataspaceId).append('\'');
        sb.append(", versioned=").append(versioned);
        sb.append(", defaultEncryptionEnabled=").append(defaultEncryptionEnabled);
        sb.append(", createdAt=").append(createdAt);
        sb.append(", allowPublicRead=").append(allowPublicRead);
        sb.append('}');
        return sb.toString();
    }
}
