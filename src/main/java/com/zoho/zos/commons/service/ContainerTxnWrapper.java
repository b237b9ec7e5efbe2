/*
 * Declares container writes. It covers adding with JSON metadata, updating, removing one container
 * or an id array within a bucket, and metadata changes keyed by container id. Each may throw
 * StratusException.
 */
package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.exceptions.StratusException;

import org.json.JSONObject;

public interface ContainerTxnWrapper {

    ZOSContainer addContainer(ZOSContainer container, JSONObject metadata) throws StratusException;

    /**
     * The boolean and long are named includeAll and expiredAt here, where ContainerService names
     * the same positions isFromTrash and userId.
     */
    void removeContainer(ZOSContainer container, boolean includeAll, long expiredAt) throws StratusException;

    /**
     * This overload removes by an array of ids and takes no includeAll flag or expiredAt time.
     */
    void removeContainer(ZOSBucket bucket, long[] containerIds) throws StratusException;

    void updateContainer(ZOSContainer container) throws StratusException;

    void updateMetadata(long containerId, JSONObject metadata) throws StratusException;

    void removeMetadata(long containerId) throws StratusException;

    void removeMetadataForAllVersions(ZOSContainer container) throws StratusException;
}
