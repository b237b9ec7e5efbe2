/*
 * Declares container storage and lookup. It covers adding with JSON metadata, removing one
 * container or an array of ids within a bucket, and lookup by bucket and container name with or
 * without a version id. It also covers paged version listing, id generation and metadata kept per
 * container id.
 */
package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.exceptions.StratusException;

import java.util.List;

import org.json.JSONObject;

public interface ContainerService {

    ZOSContainer addContainer(ZOSContainer container, JSONObject metadata) throws StratusException;

    /**
     * Removes one container. The overload below instead takes a bucket and the numeric ids to
     * remove from it.
     */
    void removeContainer(ZOSContainer container, boolean isFromTrash, long userId) throws StratusException;

    void removeContainer(ZOSBucket bucket, long[] containerIds) throws StratusException;

    ZOSContainer lookupByNameAndVersion(String bucketName, String containerName, String versionId) throws StratusException;

    ZOSContainer lookupByName(String bucketName, String containerName) throws StratusException;

    void updateContainer(ZOSContainer container) throws StratusException;

    /**
     * Returns a boxed Long, as ElementService.generateId and ObjectService.generateId do.
     */
    Long generateId() throws StratusException;

    int getContainerVersionCount(ZOSContainer container) throws StratusException;

    /**
     * Offset and limit page through the versions. Status is a boxed Integer, so the type allows
     * null.
     */
    List<ZOSContainer> listAllVersions(String bucketName, String containerName, int offset, int limit, Integer status) throws StratusException;

    JSONObject getMetadataByContainerId(long containerId) throws StratusException;

    void updateMetadata(long containerId, JSONObject metadata) throws StratusException;

    void removeMetadata(long containerId) throws StratusException;

    /**
     * Takes the container itself, while removeMetadata takes only a container id.
     */
    void removeMetadataForAllVersions(ZOSContainer container) throws StratusException;

}
