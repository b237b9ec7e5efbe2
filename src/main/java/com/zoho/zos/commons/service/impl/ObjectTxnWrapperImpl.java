/*
 * Persists object rows and their user metadata through two repositories resolved at construction,
 * and rethrows each PersistenceException as a StratusException. The remove, delete and
 * trash-expiry methods follow one order: an object-level trash call, the matching metadata trash
 * call, then the row delete. undoTrash reverses this by re-adding rows, restoring metadata and
 * clearing the trash entries. renameByPrefix, the TTL-by-prefix methods and removeObjects work in
 * batches, querying again from offset 0 after each batch until the query returns null or an empty
 * list. trashExpired and emptyTrash can switch to a repository looked up per dataspace.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.stratus.util.Temporals;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.element.TTLOperationType;
import com.zoho.zos.commons.entity.object.ObjectInfo;
import com.zoho.zos.commons.entity.object.ObjectMetadataRepository;
import com.zoho.zos.commons.entity.object.ObjectRepository;
import com.zoho.zos.commons.entity.object.UserMetadataAction;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.service.ObjectTxnWrapper;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.CoreUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ObjectTxnWrapperImpl implements ObjectTxnWrapper {
    private final ObjectRepository repository;

    private final ObjectMetadataRepository metadataRepository;

    private static final Logger LOG = Logger.getLogger(ObjectTxnWrapperImpl.class.getName());
    /**
     * Page size for each findObjectVersions query in removeObjects; the prefix rename and TTL
     * loops use CoreUtil.getBatchSize() instead.
     */
    private static final int DELETE_BY_PREFIX_BATCH_SIZE = 500;

    /**
     * Both repositories are resolved once here and shared by every call on this instance.
     */
    public ObjectTxnWrapperImpl() {
        repository = ComponentRegistry.resolve(ObjectRepository.class);
        metadataRepository = ComponentRegistry.resolve(ObjectMetadataRepository.class);
    }

    @Override
    public void add(ZOSObject object) throws StratusException {
        try {
            repository.add(object);
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    /**
     * Hands the whole list to the repository in one call rather than adding objects one at a time.
     */
    @Override
    public void add(List<ZOSObject> objects) throws StratusException {
        try {
            repository.add(objects);
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }

    }

    @Override
    public void addUserMetadata(long id, String userMeta) throws StratusException {
        try {
            metadataRepository.add(id, userMeta);
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    @Override
    public void remove(long[] objectIds) throws StratusException {
        try {
            LOG.info(() -> String.format("Removing [%d] objects. Object IDs are [%s]", objectIds.length, Arrays.toString(objectIds)));
            // Object rows and then metadata are copied to trash before deleteAll runs, so both
            // copies happen while the rows are still present.
            repository.copyToTrash(objectIds);
            metadataRepository.copyAllToTrashByObjectId(objectIds);
            int numberOfAffectedRows = repository.deleteAll(objectIds);
            LOG.info(() -> String.format("[%d] objects deleted from ZOSObjects", numberOfAffectedRows));
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    /**
     * Same three steps as trashExpired, but always on the injected repository, with deletedAt
     * passed through as the trash timestamp. An empty list yields an empty id array that is still
     * passed to all three calls.
     */
    @Override
    public void removeAll(ZOSBucket bucket, List<ZOSObject> deletableObjects, long deletedAt) throws StratusException {
        try {
            long[] objectIds = deletableObjects
                    .stream()
                    .mapToLong(ZOSObject::getId)
                    .toArray();
            repository.trashExpired(bucket.getName(), objectIds, deletedAt);
            metadataRepository.copyAllToTrashByObjectId(objectIds);
            repository.deleteAll(bucket.getName(), objectIds);
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    @Override
    public void removeObjects(ZOSBucket bucket, List<ObjectInfo> objectInfoList) throws StratusException {
        try {
            // Always reads from offset 0: the rows of each processed batch are deleted, so the
            // next query at offset 0 returns the next ones.
            List<ZOSObject> objects = repository.findObjectVersions(bucket, objectInfoList, 0, DELETE_BY_PREFIX_BATCH_SIZE);
            int batchCount = 1;
            // Example with 1,200 matching versions: batches of 500, 500 and 200 are processed, the
            // fourth query returns empty, and the loop exits with batchCount at 4.
            while (objects != null && objects.size() != 0) {
                // Boxes each id to Long, collects the values into a list, then unboxes them into
                // the primitive array the repository calls take.
                long[] objectIdArray = objects.stream()
                        .map(ZOSObject::getId)
                        .collect(Collectors.toList())
                        .stream()
                        .mapToLong(l -> l)
                        .toArray();
                repository.copyAllObjectsToTrash(bucket, objectIdArray);
                metadataRepository.copyAllObjectsMetadataToTrash(bucket, objectIdArray);
                repository.deleteAllObjects(bucket, objectIdArray);
                LOG.info(String.format("[%d] objects deleted in batch:%d", objectIdArray.length, batchCount));
                objects = repository.findObjectVersions(bucket, objectInfoList, 0, DELETE_BY_PREFIX_BATCH_SIZE);
                batchCount += 1;
            }
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    /**
     * Works on ids the caller has already chosen; no query or batching happens here, unlike
     * removeObjects.
     */
    @Override
    public void removeByPrefix(ZOSBucket bucket, long[] objectIdsArray) throws StratusException {
        try {
            repository.copyAllObjectsToTrash(bucket, objectIdsArray);
            metadataRepository.copyAllObjectsMetadataToTrash(bucket, objectIdsArray);
            repository.deleteAllObjects(bucket, objectIdsArray);

        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    /**
     * Trashes and deletes every object row and metadata row of the bucket in three single calls,
     * with no batching.
     */
    @Override
    public void removeAllByBucket(ZOSBucket bucket) throws StratusException {
        try {
            repository.copyAllToTrash(bucket);
            metadataRepository.copyAllInBucketToTrash(bucket);
            repository.deleteAllByBucket(bucket);
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    @Override
    public void rename(ZOSBucket bucket, String key, String newKey) throws StratusException {
        try {
            repository.rename(bucket, key, newKey);
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    @Override
    public void renameByPrefix(ZOSBucket bucket, String oldPrefix, String newPrefix) throws StratusException {
        try {
            // Captured once and passed to every find and rename call, so all batches share the
            // same time bound.
            long beforeEpochMilli = Temporals.currentEpoch();
            List<ZOSObject> objects = repository.findAllByPrefix(bucket, oldPrefix, 0, CoreUtil.getBatchSize(), beforeEpochMilli, false, false);
            int batchCount = 1;
            // The loop ends only when findAllByPrefix returns null or an empty list.
            while (objects != null && !objects.isEmpty()) {
                List<String> objectKeys = objects.stream().map(ZOSObject::getKey).collect(Collectors.toList());
                repository.renameByPrefix(bucket, oldPrefix, newPrefix, objectKeys, beforeEpochMilli);
                // if we rename object that is being currently processed, then offset won't be changed for the next call we should start from same position.
                // so, offset = 0.
                objects = repository.findAllByPrefix(bucket, oldPrefix, 0, CoreUtil.getBatchSize(), beforeEpochMilli, false, false);
                // Logged after the next query has run, but it reports the size of the batch just
                // renamed.
                LOG.info(String.format("[%d] objects renamed in batch:%d", objectKeys.size(), batchCount));
                batchCount += 1;
            }
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    @Override
    public void setTTL(ZOSBucket bucket, List<ZOSObject> objects, long deleteEpoch) throws StratusException {
        try {
            repository.setTTL(bucket, objects, deleteEpoch);
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    @Override
    public void setTTLByPrefix(ZOSBucket bucket, String prefix, long ttlInSeconds) throws StratusException {
        // The system zone does not change the result: toEpochSecond gives now plus ttlInSeconds in
        // epoch seconds, for example 1,700,000,000 + 3,600 = 1,700,003,600.
        long deleteEpoch = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault())
                .plusSeconds(ttlInSeconds).toEpochSecond();
        processTTLByPrefix(bucket, prefix, TTLOperationType.SET, deleteEpoch);
    }

    @Override
    public void updateTTLByPrefix(ZOSBucket bucket, String prefix, long ttlInSeconds) throws StratusException {
        long deleteEpoch = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault())
                .plusSeconds(ttlInSeconds).toEpochSecond();

        processTTLByPrefix(bucket, prefix, TTLOperationType.UPDATE, deleteEpoch);
    }

    @Override
    public void resetTTLByPrefix(ZOSBucket bucket, String prefix) throws StratusException {
        // The 0L is never read, because the RESET branch calls resetTTL without a deleteEpoch.
        processTTLByPrefix(bucket, prefix, TTLOperationType.RESET, 0L);
    }

    @Override
    public void updateTTL(ZOSBucket bucket, List<ZOSObject> objects, long deleteEpoch) throws StratusException {
        try {
            repository.updateTTL(bucket, objects, deleteEpoch);
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    @Override
    public void resetTTL(ZOSBucket bucket, List<ZOSObject> objects) throws StratusException {
        try {
            repository.resetTTL(bucket, objects);
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    @Override
    public void update(ZOSObject object) throws StratusException {
        try {
            repository.update(object);
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    @Override
    public void updateUserMetadata(ZOSObject object, UserMetadataAction metadataAction) throws StratusException {
        // NONE returns before any repository call is made.
        if (metadataAction == UserMetadataAction.NONE) {
            return;
        }

        try {
            // ADD and UPDATE write the object's current user metadata under its id, and DELETE
            // needs only the id. A value not matched by these cases falls through without doing
            // anything.
            switch (metadataAction) {
                case ADD:
                    metadataRepository.add(object.getId(), object.getObjectUserMetadata());
                    break;
                case UPDATE:
                    metadataRepository.update(object.getId(), object.getObjectUserMetadata());
                    break;
                case DELETE:
                    metadataRepository.delete(object.getId());
                    break;
            }
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    @Override
    public void softDelete(String bucketName, long objectId) throws StratusException {
        try {
            repository.copyToTrashById(bucketName, objectId);
            // copyAllToTrashByObjectId takes an array, so the single id is wrapped in a
            // one-element array.
            long[] objectIds = new long[1];
            objectIds[0] = objectId;
            metadataRepository.copyAllToTrashByObjectId(objectIds);
            repository.deleteByObjectId(bucketName, objectId);
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    /**
     * Declared to throw Exception because the dataspace lookup can throw any Exception; only
     * PersistenceException is wrapped, and anything else propagates unchanged.
     */
    @Override
    public void trashExpired(ZOSBucket bucket, List<ZOSObject> objects, String dataspace, long expiredAsOf) throws Exception {
        try {
            // The local repository shadows the field for the object-row calls; the metadata call
            // below always uses the injected metadataRepository.
            ObjectRepository repository = (dataspace != null) ?
                getRepositoryByDataspace(bucket.getDataspaceId()) :
                this.repository;
            long[] objectIds = objects
                    .stream()
                    .mapToLong(ZOSObject::getId)
                    .toArray();

            repository.trashExpired(bucket.getName(), objectIds, expiredAsOf);
            metadataRepository.copyAllToTrashByObjectId(objectIds);
            repository.deleteAll(bucket.getName(), objectIds);
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    /**
     * Only the trash rows identified by primaryIds are cleared; live object rows are not touched.
     */
    @Override
    public void emptyTrash(ZOSBucket bucket, String targetDataspace, long[] primaryIds) throws Exception {
        try {
            ObjectRepository repository = (targetDataspace != null) ?
                getRepositoryByDataspace(targetDataspace) :
                this.repository;

            repository.clearTrash(bucket, primaryIds);
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    @Override
    public void undoTrash(ZOSBucket bucket, List<ZOSObject> trashedObjects) throws StratusException {
        try {
            long[] objectIdsWithMetadata = new long[trashedObjects.size()];
            int index = 0;


            // Each object's TTL and deletedAt are cleared to 0 and updatedAt is set to the current
            // epoch before it is re-added, so the restored rows carry no pending expiry.
            for (ZOSObject object : trashedObjects) {
                object.setTtl(0L);
                object.setDeletedAt(0L);
                object.setUpdatedAt(Temporals.currentEpoch());

                if (object.hasUserMetadata()) {
                    // Only objects that report user metadata have their ids collected for
                    // undoTrashAll.
                    objectIdsWithMetadata[index++] = object.getId();
                }
            }

            repository.addAll(trashedObjects);
            LOG.info(() -> String.format("%d object records restored", trashedObjects.size()));

            if (objectIdsWithMetadata.length > 0) {
                metadataRepository.undoTrashAll(objectIdsWithMetadata);
            }

            long[] primaryKeys = trashedObjects
                    .stream()
                    .mapToLong(ZOSObject::getId)
                    .toArray();

            // Trash entries are cleared only after the rows and metadata have been restored, using
            // the ids of every object in the list.
            repository.clearTrash(bucket, primaryKeys);
            LOG.info(() -> String.format("%d object records removed from trash table", primaryKeys.length));

        } catch (Exception exception) {
            throw new StratusException(exception);
        }
    }

    @Override
    public void deleteByPrimaryKeys(ZOSBucket bucket, List<Long> objectPKs) throws StratusException {
        try {
            // The list is copied before streaming, and each Long is unboxed, so a null element
            // throws a NullPointerException here before any repository call runs.
            long[] objectIdArray = new ArrayList<>(objectPKs).stream().mapToLong(l -> l).toArray();
            repository.copyAllObjectsToTrash(bucket, objectIdArray);
            metadataRepository.copyAllObjectsMetadataToTrash(bucket, objectIdArray);
            repository.deleteAllObjects(bucket, objectIdArray);
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }

    /**
     * Looks up the bean registered as "ObjectRepository" for the given dataspace through
     * BeanManager; the lookup can throw any Exception.
     */
    public static ObjectRepository getRepositoryByDataspace(String dataspace) throws Exception {
        return BeanManager.lookup("ObjectRepository", ObjectRepository.class, dataspace);
    }

    /**
     * Shared loop for the three TTL-by-prefix methods. The final argument to findAllByPrefix is
     * true only for SET, and beforeEpochMilli is fixed once for all queries.
     */
    private void processTTLByPrefix(ZOSBucket bucket, String prefix, TTLOperationType operationType, long deleteEpoch) throws StratusException {
        try {
            long beforeEpochMilli = Temporals.currentEpoch();
            List<ZOSObject> objects = repository.findAllByPrefix(bucket, prefix, 0, CoreUtil.getBatchSize(),
                    beforeEpochMilli, false, operationType == TTLOperationType.SET);

            int batchCount = 1;
            while (objects != null && !objects.isEmpty()) {
                try {

                    switch (operationType) {
                        case SET:
                            repository.setTTL(bucket, objects, deleteEpoch);
                            break;
                        case UPDATE:
                            repository.updateTTL(bucket, objects, deleteEpoch);
                            break;
                        case RESET:
                            repository.resetTTL(bucket, objects);
                            break;
                    }

                } catch (PersistenceException exception) {
                    // A failure in the TTL update itself is wrapped with this message, while a
                    // failure in the find queries is wrapped without one by the outer catch.
                    throw new StratusException("Failed during TTL operation", exception);
                }
                LOG.info(String.format("Processed TTL for objects [%d] in batch : %d", objects.size(), batchCount));

                // Queries again from offset 0, so the loop continues only while the query still
                // returns objects.
                objects = repository.findAllByPrefix(bucket, prefix, 0, CoreUtil.getBatchSize(),
                        beforeEpochMilli, false, operationType == TTLOperationType.SET);
                batchCount += 1;
            }
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }
}
