/*
 * Declares the storage operations for buckets: adding and removing them, looking them up by name,
 * id or dataspace, listing all, trashed or scheduler-bound buckets, counting and sizing their
 * contents, switching versioning and default encryption, and managing bucket partitions. Every
 * method declares PersistenceException, so each caller must handle a storage failure at each call.
 * The interface fixes only these signatures.
 */
package com.zoho.zos.commons.entity.bucket;

import com.zoho.zos.commons.exceptions.PersistenceException;

import java.util.List;

public interface BucketRepository {

    void addLocal(ZOSBucket bucket) throws PersistenceException;

    /**
     * Same as addLocal(ZOSBucket) but also takes a dataspaceId argument.
     */
    void addLocal(ZOSBucket bucket, String dataspaceId) throws PersistenceException;

    /**
     * Takes the policy id first and the bucket second, while both addLocal overloads take the
     * bucket first.
     */
    void addPolicy(long policy_id, ZOSBucket bucket) throws PersistenceException;

    ZOSBucket find(String name) throws PersistenceException;

    ZOSBucket findBucketById(String bucketId) throws PersistenceException;

    ZOSBucket findByDataspace(String bucketName, String dataspaceId) throws PersistenceException;

    String findIdByName(String bucketName) throws PersistenceException;

    List<ZOSBucket> findAllBuckets() throws PersistenceException;

    /**
     * Returns trashed buckets.
     */
    List<ZOSBucket> findTrashed() throws PersistenceException;

    /**
     * Retrieves summaries of all buckets.
     */
    List<ZOSBucketSummary> findAllBucketSummaries() throws PersistenceException;

    /**
     * Returns an int count, whereas getContentLengthSummation and findSizeForAllContainers return
     * long sums.
     */
    int findCountOfObjects(ZOSBucket bucket, String prefix) throws PersistenceException;

    int findCountOfContainers(ZOSBucket bucket) throws PersistenceException;

    List<ZOSBucket> _findByDeletedAt() throws PersistenceException;

    /**
     * Takes bucket ids as Long values, while findBucketById takes its id as a String.
     */
    public void purgeAll(List<Long> bucketIds) throws PersistenceException;

    /**
     * Takes a deletedAt value with the bucket, whereas removeLocal takes only the bucket.
     */
    public void remove(ZOSBucket bucket, long deletedAt) throws PersistenceException;

    public void removeLocal(ZOSBucket bucket) throws PersistenceException;

    void updateLastWrittenGrid(ZOSBucket bucket, String curGrid) throws PersistenceException;

    void updateDataspaceId(ZOSBucket bucket, String dataspaceId) throws PersistenceException;

    void enableVersioning(ZOSBucket bucket) throws PersistenceException;

    void enableDefaultEncryption(ZOSBucket bucket) throws PersistenceException;

    List<ZOSBucket> _findAllForScheduler() throws PersistenceException;

    long getContentLengthSummation(ZOSBucket bucket, String prefix) throws PersistenceException;

    ZOSBucket findInTrash(String bucketName) throws PersistenceException;

    void restoreBucket(ZOSBucket bucket) throws PersistenceException;

    int findCountOfAllElements(ZOSBucket bucket) throws PersistenceException;

    long findSizeForAllContainers(ZOSBucket bucket) throws PersistenceException;

    void disableDefaultEncryption(ZOSBucket bucket) throws PersistenceException;

    List<ZOSBucketPartition> findAllBucketPartitions(ZOSBucket bucket) throws PersistenceException;

    List<ZOSBucketPartition> findAllActiveBucketPartitions(ZOSBucket bucket) throws PersistenceException;

    /**
     * Adds a whole list of partitions in one call, while updateBucketPartitionState takes a single
     * partition.
     */
    void addBucketPartition(List<ZOSBucketPartition> partitionList) throws PersistenceException;

    void updateBucketPartitionState(ZOSBucketPartition partition) throws PersistenceException;

    void reviseBucketPartitionList(ZOSBucket bucket) throws PersistenceException;
}
