/*
 * Declares five bucket changes with the same signatures as the BucketService methods of the same
 * names. Only the second parameter of updateBucketGrid is renamed, to targetInstance. Each may
 * throw StratusException.
 */
package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.sdk.application.StratusClientTask;

public interface BucketTxnWrapper {
    ZOSBucket addLocally(ZOSBucket bucket) throws StratusException;

    void remove(ZOSBucket bucket, StratusClientTask task) throws StratusException;

    void enableVersioningFor(ZOSBucket bucket) throws StratusException;

    void enableEncryptionFor(ZOSBucket bucket) throws StratusException;

    void updateBucketGrid(ZOSBucket updatedBucket, String targetInstance) throws StratusException;
}
