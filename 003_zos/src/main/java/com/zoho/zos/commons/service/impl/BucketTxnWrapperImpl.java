/*
 * Applies bucket changes through a BucketRepository resolved from ComponentRegistry. Each
 * PersistenceException, and for removal also a RepositoryException, is rethrown as a
 * StratusException wrapping the cause. Each method makes one repository call, except remove, which
 * queues a client task first.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.persistence.RepositoryException;
import com.zoho.zos.commons.service.BucketTxnWrapper;
import com.zoho.zos.sdk.application.CommonsRepository;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.StratusClientTask;

import java.util.logging.Logger;

public class BucketTxnWrapperImpl implements BucketTxnWrapper {

    private static final Logger LOG = Logger.getLogger(BucketTxnWrapperImpl.class.getName());
    /**
     * Resolved when the instance is built, so BucketRepository must be registered in
     * ComponentRegistry before construction.
     */
    private final BucketRepository bucketRepository = ComponentRegistry.resolve(BucketRepository.class);


    public BucketTxnWrapperImpl() {
    }
    @Override
    public ZOSBucket addLocally(ZOSBucket bucket) throws StratusException {
        try {
            this.bucketRepository.addLocal(bucket);
            // Returns the same instance it was given, after the repository has stored it.
            return bucket;
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void remove(ZOSBucket bucket, StratusClientTask clientTask) throws StratusException {
        try {
            // The task is queued before the local bucket record is removed; if addTask throws,
            // removeLocal is never called.
            CommonsRepository commonsRepository = ComponentRegistry.resolve(CommonsRepository.class);
            commonsRepository.addTask(clientTask);
            this.bucketRepository.removeLocal(bucket);
        } catch (PersistenceException | RepositoryException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void enableVersioningFor(ZOSBucket bucket) throws StratusException {
        try {
            this.bucketRepository.enableVersioning(bucket);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void enableEncryptionFor(ZOSBucket bucket) throws StratusException {
        try {
            this.bucketRepository.enableDefaultEncryption(bucket);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void updateBucketGrid(ZOSBucket bucket, String newGridId)
            throws StratusException {
        try {
            this.bucketRepository.updateLastWrittenGrid(bucket, newGridId);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }
}
