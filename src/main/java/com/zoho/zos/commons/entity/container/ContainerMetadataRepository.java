package com.zoho.zos.commons.entity.container;

import com.zoho.zos.commons.exceptions.PersistenceException;

import org.json.JSONObject;

/**
 * Metadata is stored and returned as one JSONObject per container id. removeAllByContainerName
 * addresses it by container and bucket name instead.
 */
public interface ContainerMetadataRepository {

    void add(long containerId, JSONObject metadata) throws PersistenceException;

    JSONObject getAll(long containerId) throws PersistenceException;

    void removeAll(long containerId) throws PersistenceException;

    void removeAllByContainerName(String containerName, String bucketName) throws PersistenceException;

    void update(long containerId, JSONObject metadata) throws PersistenceException;
}
