/*
 * Declares the bucket operations that callers depend on. Lookups and listings return ZOSBucket or
 * ZOSBucketSummary values, and changes take the ZOSBucket to act on. Every method may throw
 * StratusException.
 */
package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.bucket.ZOSBucketSummary;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.sdk.application.StratusClientTask;

import java.util.List;

public interface BucketService {

    /**
     * Takes the dataspace name as well as the bucket name, whereas lookupByName takes the bucket
     * name alone.
     */
    ZOSBucket getFromDataspace(String dataSpaceName, String bucketName) throws StratusException;

    ZOSBucket lookupByName(String bucketName) throws StratusException;

    boolean isEmpty(ZOSBucket bucket) throws StratusException;

    ZOSBucket addLocally(ZOSBucket bucket) throws StratusException;

    /**
     * Removal also takes a StratusClientTask, which BucketTxnWrapper.remove requires too.
     */
    void remove(ZOSBucket bucket, StratusClientTask task) throws StratusException;

    List<ZOSBucketSummary> findAllSummary() throws StratusException;

    List<ZOSBucket> findAll() throws StratusException;

    List<ZOSBucket> findAllTrashed() throws StratusException;

    void enableVersioningFor(ZOSBucket bucket) throws StratusException;

    void enableEncryptionFor(ZOSBucket bucket) throws StratusException;

    /**
     * The grid is named by a string id, which BucketTxnWrapper calls targetInstance.
     */
    void updateBucketGrid(ZOSBucket updatedBucket, String gridId) throws StratusException;
}
