/*
 * Declares the bucket operations an implementation must supply: revising and adding partitions,
 * updating partition state, adding and removing buckets, turning versioning and encryption on or
 * off, and setting a bucket grid, each able to throw StratusException.
 */
package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.bucket.ZOSBucketPartition;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.sdk.application.StratusClientTask;

import java.util.List;

public interface BucketTxnWrapper {

	void reviseBucketPartitionList(ZOSBucket bucket) throws StratusException;
	void addBucketPartition(List<ZOSBucketPartition> partList) throws StratusException;
	void updateBucketPartitionState(ZOSBucketPartition part) throws StratusException;

	ZOSBucket addLocally(ZOSBucket bucketToCreate) throws StratusException;
	/**
	 * The only method here that also receives a StratusClientTask along with the bucket.
	 */
	void remove(ZOSBucket bucket, StratusClientTask task) throws StratusException;

	void enableVersioningFor(ZOSBucket bucket) throws StratusException;
	void enableEncryptionFor(ZOSBucket bucket) throws StratusException;
	void updateBucketGrid(ZOSBucket bucket, String bucketGrid) throws StratusException;

	void disableEncryptionFor(ZOSBucket bucket) throws StratusException;
}
