package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.exceptions.StratusException;

import java.util.List;

import org.json.JSONObject;

/**
 * Interface for container repository
 */
public interface ContainerService {
    /**
     * Adds a container for an operation
     *
     * @param container the object representing a container for the operation
     * @param metaDataAsJSON meta as JSON object
     * @return instance of the container
     * @throws StratusException while executing the operation
     */
    ZOSContainer addContainer(ZOSContainer container, JSONObject metaDataAsJSON) throws StratusException;

    /**
     * Removes a container for an operation
     *
     * @param container the object representing a container
     * @param includeAll whether to remove all versions of the container, true, or only this version, false
     * @param expiredAt time stored as the deletion time of the trashed container entries
     * @throws StratusException while executing the operation
     */
    void removeContainer(ZOSContainer container, boolean includeAll, long expiredAt) throws StratusException;

    /**
     * Lookup the containers of the specific bucket by container name and version, with operation
     *
     * @param name     container name
     * @param versionKey container version
     * @param bucket   the bucket of the container
     * @return instance of the container if exists else null
     * @throws StratusException while executing the operation
     */
    ZOSContainer lookupByNameAndVersion(String name, String versionKey, ZOSBucket bucket) throws StratusException;

    /**
     * Gets the latest version of the container
     *
     * @param name     the name of the container
     * @param bucket the object representing ZOSBucket
     * @return instance of the container
     * @throws StratusException while executing the operation
     */
    ZOSContainer lookupByName(String name, ZOSBucket bucket) throws StratusException;

    /**
     * Updates a container for an operation
     *
     * @param container the object representing a container for the operation
     * @throws StratusException while executing the operation
     */
    void updateContainer(ZOSContainer container) throws StratusException;

    /**
     * Renames a container by its name
     *
     * @param container the object representing a container for the operation
     * @param name      name to be used for the container
     * @throws StratusException while executing the operation
     */
    void renameContainer(ZOSContainer container, String name) throws StratusException;

    /**
     * Generates an id for an operation
     *
     * @return ID of an operation
     * @throws StratusException while executing the operation
     */
    Long generateId() throws StratusException;

    /**
     * Returns the container version count for the given container
     *
     * @param container the object representing a container for the operation
     * @return containers count
     * @throws StratusException while executing the operation
     */
    int getContainerVersionCount(ZOSContainer container) throws StratusException;

    /**
     * Finds the container's size
     *
     * @param containerID container id to be be queried
     * @return container's size
     * @throws StratusException while executing the operation
     */
    long getContainerLength(long containerID) throws StratusException;

    /**
     * List all versions of a container
     *
     * @param containerName container to be used for the operation
     * @param bucketName bucket to be used for the operation
     * @param limit       the limit of the list
     * @param offset      the offset of the list
     * @param versionType the type of version to filter by
     * @return list of found containers
     * @throws StratusException while executing the operation
     */
    List<ZOSContainer> listAllVersions(String containerName, String bucketName, int offset, int limit, Integer versionType) throws StratusException;

    /**
     * List non-trashed (latest) containers
     *
     * @param bucketName Name of the bucket that the containers to be listed
     * @param limit the limit for the operation
     * @param offset the offset for the operation
     * @return list of found containers
     * @throws StratusException while executing the operation
     */
    List<ZOSContainer> listAllContainersInBucket(String bucketName, int offset, int limit) throws StratusException;

    /**
     * Returns metadata of a container
     *
     * @param containerId container id whose metadata is needed
     * @return metadata as JSON
     * @throws StratusException while executing the operation
     */
    JSONObject getMetadataByContainerId(long containerId) throws StratusException;

    /**
     * Updates metadata for a container
     *
     * @param containerId container id of which has to be updated
     * @param metaData instance of metadata as JSON object
     * @throws StratusException while executing the operation
     */
    void updateMetadata(long containerId, JSONObject metaData) throws StratusException;

    /**
     * Removes metadata of a container
     *
     * @param containerId container id of which has to be updated
     * @throws StratusException while executing the operation
     */
    void removeMetadata(long containerId) throws StratusException;

    /**
     * Removes metadata for all versions of a container
     *
     * @param container instance of the container
     * @throws StratusException while executing the operation
     */
    void removeMetadataForAllVersions(ZOSContainer container) throws StratusException;

    /**
     * Removes the containers and their metadata
     *
     * @param bucket instance of the bucket
     * @param containerIDs instance of the containerIDs
     * @throws StratusException while executing the operation
     */
    void removeContainer(ZOSBucket bucket, long[] containerIDs) throws StratusException;

    /**
     * Evicts the cache for container key space containing prefix
     *
     * @param prefix bucket name prefix to be evicted
     */
    void evictCacheByPattern(String prefix);

    /**
     * Evicts the given containers (including all versions) alone cache
     *
     * @param key container cache prefix
     */
    void evictContainerCache(String key);
}
