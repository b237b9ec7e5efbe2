package com.zoho.zos.commons.entity.container;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.PersistenceException;

import java.util.List;
import java.util.Map;

/**
 * The persistence interface for ZOSContainer, covering both versioned and non-versioned containers.
 */
public interface ContainerRepository {

    /**
     * Catalogues the Container's metadata.
     */
    void addContainer(ZOSContainer container) throws PersistenceException;

    /**
     * Updates the Container's metadata.
     */
    void updateContainer(ZOSContainer newContainer) throws PersistenceException;


    /**
     * Rename the Container's name in containers table.
     */
    void renameContainer(ZOSContainer container, String newContainerName) throws PersistenceException;

    /**
     * Removes the Container's metadata.
     */
    void removeContainer(ZOSContainer container, boolean isPermanent) throws PersistenceException;


    /**
     * Returns the Container, by looking it up by the name, in containers table, given. Returns null if the Container
     * does not exist.
     */
    ZOSContainer lookupByName(String containerName, String bucketName) throws PersistenceException;


    /***
     * Persist trashed time in containers table.
     * @param container
     * @param permanentDelete
     * @param trashedTime
     * @throws PersistenceException
     */
    void trashContainer(ZOSContainer container, boolean permanentDelete, long trashedTime) throws PersistenceException;


    /***
     * Delete container version entries from containers table.
     * @param container
     * @throws PersistenceException
     */
    void deleteContainer(ZOSContainer container, boolean isPermanent) throws PersistenceException;


    /***
     * Returns a Container, by looking it up by the name and version, in containers_all_versions table.
     * @param 	containerName	Name of the Container
     * @param   containerVersion Version of the Container
     */
    ZOSContainer lookupByNameAndVersion(String containerName, String bucketName, String containerVersion) throws PersistenceException;

    /***
     * Returns all the version of the container
     * @param bucketName name of bucket where container is present
     * @param containerName name of the container
     * @param limit maximum number of version to return
     * @param offset number of records to skip
     * @return list of ZOSContainers
     * @throws PersistenceException
     */
    List<ZOSContainer> listAllVersions(String bucketName, String containerName, int limit, int offset, Integer versionId) throws PersistenceException;

    /**
     * Takes offset before limit, the reverse of listAllVersions. Swapping the two arguments still
     * compiles.
     */
    List<ZOSContainer> listAllContainersInBucket(String bucketName, int offset, int limit) throws PersistenceException;

    /**
     * returns size of container in byte
     */
    long getContainerLength(long containerId) throws PersistenceException;

    /**
     * Gets the version count for the given container
     */
    int getContainerVersionCount(ZOSContainer container) throws PersistenceException;


    /**
     * Takes the bucket object rather than its name, like the other bulk methods below. `time` is a
     * long passed through unchanged.
     */
    List<ZOSContainer> _findExpired(ZOSBucket bucket, long time) throws PersistenceException;

    /**
     * Acts on a batch of container ids within one bucket. The companion deleteAllContainer takes
     * the same arguments.
     */
    void trashAllContainer(ZOSBucket bucket, long[] containerIds) throws PersistenceException;

    void deleteAllContainer(ZOSBucket bucket, long[] containerIds) throws PersistenceException;

    List<ZOSContainer> _findDeletedContainers(ZOSBucket bucket, long containerId) throws PersistenceException;

    /**
     * Takes its ids as a List<Long>, while trashAllContainer and deleteAllContainer take a long[].
     */
    void purgeAllContainers(ZOSBucket bucket, List<Long> containerIds) throws PersistenceException;

    /**
     * Pages with offset then limit. lastElementName is passed alongside the container name.
     */
    List<Long> findContainerIds(ZOSBucket bucket, String containerName, String lastElementName, int offset, int limit) throws PersistenceException;

    List<Long> findContainerIdsInContainersTable(ZOSBucket bucket, String containerName, int offset, int limit) throws PersistenceException;

    /**
     * The container name goes last here, after the id list, unlike most methods in this interface.
     */
    void delete(ZOSBucket bucket, List<Long> containerIds, String containerName) throws PersistenceException;

    /**
     * Takes no bucket, so the result is not limited to any single bucket.
     */
    Map<Long, Long> _countTrashedContainersByBucket() throws PersistenceException;

    /**
     * Takes no arguments, so the answer is not tied to any one container or bucket.
     */
    boolean _isContainerExistsInContainersTable() throws PersistenceException;

    boolean _isContainerExistsInContainersTrashTable() throws PersistenceException;
}
