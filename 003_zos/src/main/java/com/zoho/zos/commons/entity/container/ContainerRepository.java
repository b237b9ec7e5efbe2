/*
 * Declares container persistence operations within buckets, and every one of them can throw
 * PersistenceException. They cover add, update and remove, lookups by bucket and object name with
 * or without a version, paged version listing, and version counts. They also cover trash, delete
 * and purge steps, which act either on a single container or on a batch addressed by bucket with
 * an id array or list.
 */
package com.zoho.zos.commons.entity.container;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.PersistenceException;

import java.util.List;
import java.util.Map;

public interface ContainerRepository {

    void addContainer(ZOSContainer container) throws PersistenceException;

    void updateContainer(ZOSContainer container) throws PersistenceException;

    void removeContainer(ZOSContainer container, boolean onlyContainer) throws PersistenceException;

    ZOSContainer lookupByName(String bucketName, String objectName) throws PersistenceException;

    /**
     * The caller passes isVersioned itself, since nothing here reads it from a bucket.
     */
    void trashContainer(ZOSContainer container, boolean isVersioned,long userId) throws PersistenceException;

    void deleteContainer(ZOSContainer objectToUpdate, boolean isVersioned) throws PersistenceException;

    ZOSContainer lookupByNameAndVersion(String bucketName, String objectName, String objectVersion) throws PersistenceException;

    /**
     * offset and limit page the results, and status is a boxed Integer, so callers may pass null.
     */
    List<ZOSContainer> listAllVersions(String bucketName, String objectName, int offset, int limit, Integer status) throws PersistenceException;

    int getContainerVersionCount(ZOSContainer container) throws PersistenceException;

    List<ZOSContainer> _findExpired(ZOSBucket bucket, long processStartTime) throws PersistenceException;

    void trashAllContainer(ZOSBucket bucket, long[] oids) throws PersistenceException;

    void deleteAllContainer(ZOSBucket bucket, long[] oids) throws PersistenceException;

    List<ZOSContainer> _findDeletedContainers(ZOSBucket bucket, long currentTime) throws PersistenceException;

    void purgeAllContainers(ZOSBucket bucket, List<Long> containerIds) throws PersistenceException;

    /**
     * Results come back as a map from a Long key to a Long count.
     */
    Map<Long, Long> _countTrashedContainersByBucket() throws PersistenceException;

    boolean _isContainerExistsInContainersTable() throws PersistenceException;

    boolean _isContainerExistsInContainersTrashTable() throws PersistenceException;
}
