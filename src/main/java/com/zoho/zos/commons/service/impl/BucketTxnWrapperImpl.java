/*
 * Exposes bucket and partition persistence operations so that their failures surface as
 * StratusException. Each method forwards its arguments to one BucketRepository call and wraps any
 * PersistenceException as the cause of a new StratusException. The exception is remove, which may
 * first queue a client task on CommonsRepository. The repository is resolved once in the
 * constructor and shared by every call, and the class keeps no other state.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.bucket.ZOSBucketPartition;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.persistence.RepositoryException;
import com.zoho.zos.commons.service.BucketTxnWrapper;
import com.zoho.zos.sdk.application.CommonsRepository;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.StratusClientTask;

import java.util.List;
import java.util.logging.Logger;

public class BucketTxnWrapperImpl implements BucketTxnWrapper {

    private static final Logger LOG = Logger.getLogger(BucketTxnWrapperImpl.class.getName());

    /**
     * Assigned once at construction and final, so every call on this instance goes to the same
     * repository.
     */
    private final BucketRepository bucketRepository;

    public BucketTxnWrapperImpl() {
        this.bucketRepository = ComponentRegistry.resolve(BucketRepository.class);
    }

    @Override
    public ZOSBucket addLocally(final ZOSBucket bucket) throws StratusException {
        try {
            bucketRepository.addLocal(bucket);
            return bucket;
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void remove(final ZOSBucket bucket, final StratusClientTask clientTask) throws StratusException {
        try {
            // A null clientTask just skips queuing. The task is added before the bucket is
            // removed, so if addTask fails with RepositoryException, removeLocal is never reached
            // and the bucket stays.
            if (clientTask != null) {
                // Resolved on each call that has a task, unlike bucketRepository, which is
                // resolved once.
                final CommonsRepository commonsRepository = ComponentRegistry.resolve(CommonsRepository.class);
                commonsRepository.addTask(clientTask);
            }
            bucketRepository.removeLocal(bucket);
        } catch (PersistenceException | RepositoryException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void enableVersioningFor(final ZOSBucket bucket) throws StratusException {
        try {
            bucketRepository.enableVersioning(bucket);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void enableEncryptionFor(final ZOSBucket bucket) throws StratusException {
        try {
            bucketRepository.enableDefaultEncryption(bucket);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void updateBucketGrid(final ZOSBucket bucket, final String newGridId) throws StratusException {
        try {
            // newGridId is passed on unchecked, so any null or format rule belongs to the
            // repository.
            bucketRepository.updateLastWrittenGrid(bucket, newGridId);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void disableEncryptionFor(final ZOSBucket bucket) throws StratusException {
        try {
            bucketRepository.disableDefaultEncryption(bucket);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void reviseBucketPartitionList(final ZOSBucket bucket) throws StratusException {
        try {
            this.bucketRepository.reviseBucketPartitionList(bucket);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void addBucketPartition(final List<ZOSBucketPartition> partitionList) throws StratusException {
        try {
            // The whole list goes to the repository in one call, and empty or null lists are not
            // handled here.
            this.bucketRepository.addBucketPartition(partitionList);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void updateBucketPartitionState(final ZOSBucketPartition partition) throws StratusException {
        try {
            // Only the partition object is passed, so the state written is whatever it carries at
            // call time.
            this.bucketRepository.updateBucketPartitionState(partition);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }
}
