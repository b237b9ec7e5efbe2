/*
 * Declares the bucket persistence operations that callers depend on, and every one of them can
 * throw PersistenceException. They cover adding buckets and policies, lookups by name or by
 * dataspace and name, listings and counts, removal and purging, and updates to single bucket
 * settings.
 */
package com.zoho.zos.commons.entity.bucket;

import com.zoho.zos.commons.exceptions.PersistenceException;

import java.util.List;

public interface BucketRepository {
    void addLocal(ZOSBucket bucket) throws PersistenceException;

    void addLocal(ZOSBucket bucket, String grid) throws PersistenceException;

    /**
     * The policy is passed as a ZOSBucket and attached by the numeric bucket id, so a policy
     * travels in the same entity type as a bucket.
     */
    void addPolicy(long bucketId, ZOSBucket policy) throws PersistenceException;

    ZOSBucket find(String bucketName) throws PersistenceException;

    ZOSBucket findByDataspace(String dataspaceId, String bucketName) throws PersistenceException;

    String findIdByName(String bucketName) throws PersistenceException;

    List<ZOSBucket> findAllBuckets() throws PersistenceException;

    List<ZOSBucket> findTrashed() throws PersistenceException;

    List<ZOSBucketSummary> findAllBucketSummaries() throws PersistenceException;

    int findCountOfObjects(ZOSBucket bucket) throws PersistenceException;

    List<ZOSBucket> _findByDeletedAt() throws PersistenceException;

    /**
     * Takes a list of bucket ids, so a whole batch is purged in one call.
     */
    void purgeAll(List<Long> bucketIds) throws PersistenceException;

    void remove(ZOSBucket bucket, long userId) throws PersistenceException;

    void removeLocal(ZOSBucket bucket) throws PersistenceException;

    void updateLastWrittenGrid(ZOSBucket bucket, String currentGrid) throws PersistenceException;

    void updateDataspaceId(ZOSBucket bucket, String dataspaceId) throws PersistenceException;

    void enableVersioning(ZOSBucket bucket) throws PersistenceException;

    void enableDefaultEncryption(ZOSBucket bucket) throws PersistenceException;

    List<ZOSBucket> _findAllForScheduler() throws PersistenceException;
}
