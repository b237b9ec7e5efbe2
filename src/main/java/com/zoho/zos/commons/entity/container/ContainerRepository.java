/*
 * Declares the persistence contract for containers held in buckets. It covers single-container
 * create, update, rename, trash and delete, lookups by name or by name and version, and paged and
 * unpaged listings. It also has bulk calls that take a bucket plus a set of container ids. Every
 * method declares the checked PersistenceException, so each caller must handle or propagate it.
 */
package com.zoho.zos.commons.entity.container;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.PersistenceException;

import java.util.List;
import java.util.Map;

public interface ContainerRepository {
	void addContainer(ZOSContainer container) throws PersistenceException;

	void updateContainer(ZOSContainer container) throws PersistenceException;

	void renameContainer(ZOSContainer container, String newName)
			throws PersistenceException;

	void removeContainer(ZOSContainer container, boolean removeAll)
			throws PersistenceException;

	ZOSContainer lookupByName(String containerName, String bucketName)
			throws PersistenceException;

	/**
	 * Takes the same removeAll flag as removeContainer plus a long trashExpiry value for the
	 * implementation.
	 */
	void trashContainer(ZOSContainer container, boolean removeAll,
			long trashExpiry) throws PersistenceException;

	void deleteContainer(ZOSContainer container, boolean removeAllVersions)
			throws PersistenceException;

	ZOSContainer lookupByNameAndVersion(String containerName,
			String containerVersion, String bucketName) throws PersistenceException;

	/**
	 * versionType is an Integer rather than an int, so implementations must accept null here.
	 */
	List<ZOSContainer> listAllVersions(String containerName, String bucketName,
			int offSet, int limit, Integer versionType) throws PersistenceException;

	/**
	 * Paged listing takes offset before limit, as listAllVersions does; findAllContainersInBucket
	 * below takes no paging parameters.
	 */
	List<ZOSContainer> listAllContainersInBucket(String bucketName,
			int offSet, int limit) throws PersistenceException;

	List<ZOSContainer> findAllContainersInBucket(String bucketName)
			throws PersistenceException;

	long getContainerLength(long containerId) throws PersistenceException;

	int getContainerVersionCount(ZOSContainer container)
			throws PersistenceException;

	List<ZOSContainer> _findExpired(ZOSBucket bucket, long timestamp)
			throws PersistenceException;

	/**
	 * The bulk trash and delete calls take ids as a long[], while purgeAllContainers takes a
	 * List<Long>, so a caller holding one form must convert it to the other.
	 */
	void trashAllContainer(ZOSBucket bucket, long[] containerIds)
			throws PersistenceException;

	void deleteAllContainer(ZOSBucket bucket, long[] containerIds)
			throws PersistenceException;

	List<ZOSContainer> _findDeletedContainers(ZOSBucket bucket, long timestamp)
			throws PersistenceException;

	void purgeAllContainers(ZOSBucket bucket, List<Long> containerIds)
			throws PersistenceException;

	/**
	 * The int parameter start comes before the batch size; both are plain ints, so swapping them by
	 * mistake still compiles.
	 */
	List<Long> findContainerIds(ZOSBucket bucket, String tableName,
			String primaryKey, int start, int containerBatchSize)
					throws PersistenceException;

	/**
	 * Uses the same start-then-batch-size order as findContainerIds, but has no primaryKey
	 * argument.
	 */
	List<Long> findContainerIdsInContainersTable(ZOSBucket bucket,
			String tableName, int start, int containerBatchSize)
					throws PersistenceException;

	void delete(ZOSBucket bucket, List<Long> containerIds, String tableName)
			throws PersistenceException;

	/**
	 * Results are keyed and valued by Long, and this query takes no bucket, unlike _findExpired
	 * and _findDeletedContainers.
	 */
	Map<Long, Long> _countTrashedContainersByBucket()
			throws PersistenceException;

	boolean _isContainerExistsInContainersTable() throws PersistenceException;

}
