/*
 * Holds one bucket's stored attributes as a mutable bean, plus logic for choosing among its
 * partitions. Active partitions are kept as a list of integer ids. They can be set from a list or
 * from a comma-separated string, and both setters fall back to CoreUtil's default list when given
 * nothing. Both getters drop duplicates from the list when reading it. getRandomPartitionID draws
 * one active id uniformly and clamps ids above CoreUtil's maximum to the default partition.
 * getGuid falls back to the numeric bucket id when no guid has been set.
 */
package com.zoho.zos.commons.entity.bucket;

import com.zoho.zos.sdk.application.CoreUtil;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

public class ZOSBucket {
    /**
     * The same separator is used for parsing and for writing the partition string, so the two
     * round-trip: [1,2,2] is written as "1,2" and parsed back to [1,2].
     */
    private static final String PARTITION_SEPARATOR = ",";
    private long id;
    private long bucketId;
    private String guid;
    private String name;
    private long owner;
    private String dataspaceId;
    private long zsoid;
    private boolean versioned = false;
    private boolean defaultEncryptionEnabled = false;
    private String grid = null;
    private boolean objectAutoExpiration = false;
    private long expirationTime;
    private Long policyId;
    private Long lifecycleId;
    private Timestamp createdAt;
    private long updatedAt;
    private long deletedAt;
    private long maxPartitions;
    /**
     * May hold duplicates, because de-duplication happens on read, not on write; stays null until
     * a setter or setDefaultPartition assigns it.
     */
    private List<Integer> activePartitions;

    public long getMaxPartitions() {
        return maxPartitions;
    }

    public void setMaxPartitions(long maxPartitions) {
        this.maxPartitions = maxPartitions;
    }



    public List<Integer> getActivePartitions() {
        // Builds a new list on each call and keeps first-occurrence order, so changes to the
        // result never reach the bucket's own list.
        return activePartitions.stream().distinct().collect(Collectors.toList());
    }

    public String getActivePartitionsString() {
        // Mapping to strings before distinct gives the same de-duplication as the list getter,
        // since each Integer has exactly one string form; [3,1,3] becomes "3,1".
        return activePartitions.stream().map(String::valueOf).distinct().collect(Collectors.joining(PARTITION_SEPARATOR));
    }

    public void setActivePartitions(List<Integer> activePartitions) {
        // Null or empty input installs the default partition list instead, so this setter never
        // leaves the field empty; a non-empty list is stored by reference, not copied.
        if(activePartitions == null || activePartitions.isEmpty()) {
            this.activePartitions = CoreUtil.getDefaultBucketActivePartitionsList();
            return;
        }
        this.activePartitions = activePartitions;
    }

    public void setActivePartitions(String activePartitions) {
        // An empty string selects the default partitions. Otherwise each comma-separated piece is
        // parsed as an int, so "1,2,5" gives [1,2,5], while a non-numeric or space-padded piece
        // such as "1, 2" throws NumberFormatException.
        if(activePartitions.isEmpty()) {
            this.activePartitions = CoreUtil.getDefaultBucketActivePartitionsList();
            return;
        }
        this.activePartitions = Arrays.stream(activePartitions.split(PARTITION_SEPARATOR)).map(Integer::parseInt).collect(Collectors.toList());
    }

    /**
     * Read through doesAllowPublicRead and set through allowPublicRead rather than get/set
     * accessors.
     */
    private boolean allowPublicRead = false;


    public ZOSBucket() {
    }

    public ZOSBucket(String name) {
        this.name = name;
    }

    /**
     * Gets the id attribute of this bucket.
     * @return Value of id attribute.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGuid() {
        // When no guid is set, the bucket id is returned as a string; for example, bucketId 42
        // yields "42".
        if(this.guid == null) {
            return String.valueOf(this.bucketId);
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

    public boolean isObjectAutoExpiration() {
        return objectAutoExpiration;
    }

    public void setObjectAutoExpiration(boolean objectAutoExpiration) {
        this.objectAutoExpiration = objectAutoExpiration;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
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

    public void setDefaultEncryptionEnabled(boolean defaultEncryptionEnabled) {
        this.defaultEncryptionEnabled = defaultEncryptionEnabled;
    }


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

    public boolean hasPolicyDefined(){
        // Null and 0 both count as having no policy.
        return this.policyId != null && this.policyId != 0;
    }

    public boolean hasLifecycleConfigured(){
        // Null and 0 both count as having no lifecycle, the same rule as hasPolicyDefined.
        return this.lifecycleId != null && this.lifecycleId != 0;
    }

    public int getRandomPartitionID() {
        // With no active partitions the default partition is returned. Otherwise an index is drawn
        // uniformly from the raw list, so duplicated ids are proportionally more likely: from
        // [1,1,2], id 1 is picked two times in three.
        if(this.activePartitions == null || this.activePartitions.isEmpty()) {
            return CoreUtil.DEFAULT_BUCKET_PARTITION;
        }
        int randomPartitionId = ThreadLocalRandom.current().nextInt(this.activePartitions.size());
        int partitionId = this.activePartitions.get(randomPartitionId);
        // Ids above CoreUtil.MAX_ALLOWED_BUCKET_PARTITION are replaced by the default partition;
        // ids at or below it, negatives included, are returned unchanged.
        return (partitionId>CoreUtil.MAX_ALLOWED_BUCKET_PARTITION)?CoreUtil.DEFAULT_BUCKET_PARTITION:partitionId;
    }

    /**
     * Sets the partition ceiling and the active list from CoreUtil's defaults in one step.
     */
    public void setDefaultPartition() {
        this.maxPartitions=CoreUtil.MAX_ALLOWED_BUCKET_PARTITION;
        this.activePartitions = CoreUtil.getDefaultBucketActivePartitionsList();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ZOSBucket{");
        sb.append("bucketId=").append(bucketId);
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
