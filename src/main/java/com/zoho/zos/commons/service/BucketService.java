/*
 * Declares the bucket operations the services rely on: lookup by name, by dataspace or in trash,
 * local add, removal, restore and instant deletion. It also covers versioning and encryption
 * switches, counts and sizes of objects, containers and elements, partition management and cache
 * eviction. Every method except evictBucketCache declares StratusException, so callers must handle
 * it.
 */
package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.bucket.ZOSBucketPartition;
import com.zoho.zos.commons.entity.bucket.ZOSBucketSummary;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.sdk.application.StratusClientTask;

import java.util.List;

public interface BucketService {
    /**
     * includeContainers comes from the caller; containers are counted only when it is true and
     * ConfigurationService.isContainerFeatureEnabled() also holds.
     */
    boolean isEmpty(ZOSBucket bucket, boolean includeContainers) throws StratusException;

    /**
     * Takes the bucket id, not a ZOSBucket, so no prior lookup is needed.
     */
    void deleteBucketInstantly(long bucketId) throws StratusException;

    ZOSBucket getFromDataspace(String bucketName, String dataspace) throws StratusException;

    ZOSBucket lookupByName(String bucketName) throws StratusException;

    ZOSBucket addLocally(ZOSBucket bucket) throws StratusException;

    /**
     * Removal takes a StratusClientTask together with the bucket, unlike deleteBucketInstantly,
     * which needs only an id.
     */
    void remove(final ZOSBucket bucket, StratusClientTask task) throws StratusException;

    List<ZOSBucketSummary> findAllSummary() throws StratusException;

    List<ZOSBucket> findAll() throws StratusException;

    /**
     * Returns trashed buckets, the ones lookupByNameInTrash and restoreBucket work with.
     */
    List<ZOSBucket> findAllTrashed() throws StratusException;

    void enableVersioningFor(ZOSBucket bucket) throws StratusException;

    void enableEncryptionFor(ZOSBucket bucket) throws StratusException;

    void updateBucketGrid(final ZOSBucket bucket, final String latestBlockId) throws StratusException;

    void reviseBucketPartitionList(ZOSBucket bucket) throws StratusException;

    /**
     * keyPrefix narrows the object count to keys under that prefix; the result is an int, as are
     * the element and container counts.
     */
    int findCountOfAllObjects(ZOSBucket bucket, String keyPrefix) throws StratusException;

    ZOSBucket lookupByNameInTrash(String bucketName) throws StratusException;

    void restoreBucket(ZOSBucket bucket) throws StratusException;

    long findSizeForAllContainers(ZOSBucket bucket) throws StratusException;

    int findCountOfAllElements(ZOSBucket bucket) throws StratusException;

    int findCountOfAllContainers(ZOSBucket bucket) throws StratusException;

    void disableDefaultEncryption(ZOSBucket bucket) throws StratusException;

    /**
     * Returns only partitions in an active state, while findAllBucketPartitions returns every
     * partition of the bucket.
     */
    List<ZOSBucketPartition> findAllActiveBucketPartitions(ZOSBucket bucket) throws StratusException;

    List<ZOSBucketPartition> findAllBucketPartitions(ZOSBucket bucket) throws StratusException;

    /**
     * Adds a list of partitions in one call; updateBucketPartitionState changes the state of a
     * single partition.
     */
    void addBucketPartition(List<ZOSBucketPartition> bucketPartitions) throws StratusException;

    void updateBucketPartitionState(ZOSBucketPartition bucketPartition) throws StratusException;

    /**
     * Removes the cached bucket stored under bucketName; declares no checked exception.
     */
    void evictBucketCache(String bucketName);
}
