/*
 * Purges one bucket's trashed objects older than a retention window, deleting them from the block
 * store and then from the object repository. The cutoff is computed once per run. The repository
 * is a dataspace-specific bean when a target dataspace is given, and a MickeyObjectRepository
 * otherwise. Objects are handled block by block, in groups of 300, with a pause after each group.
 * Lookup failures are logged and treated as empty results so the run continues, while anything
 * escaping is rethrown as ObjectOperationFailureException.
 */
package com.zoho.zos.commons.entity.object;

import com.google.common.collect.Lists;
import com.zoho.conf.Configuration;
import com.zoho.dfs.commons.collect.Tuple;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.ObjectOperationFailureException;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.ObjectStoreFactory;
import com.zoho.zos.commons.fs.StoreException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.persistence.MickeyObjectRepository;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The expected behaviour of this operation is to clear all objects from the underlying data store that had been deleted before a specified point in time,
 * and were also not cleared as yet.
 * <p>
 * Each block id holding trashed objects of the bucket is found first, and then all trashed objects under that block.
 * doesBlockExist is called on each block to verify if the block is actually valid.
 */
public class ClearTrashOperation implements ObjectOperation {

    private static final Logger LOG = Logger.getLogger(ClearTrashOperation.class.getName());
    private final ZOSBucket bucket;
    private final ObjectService objectService;
    /**
     * This is assigned in doExecute, so the helper methods that read it work only within or after
     * a doExecute call.
     */
    private ObjectRepository repository;
    private final int retentionDays;
    /**
     * The pause is in milliseconds, read from configuration with a default of 1.
     */
    private final int pauseDuration;
    /**
     * This is never reset, so repeated doExecute calls on one instance keep adding to it. A group
     * is counted once its store deletion succeeds, whatever the database step then does.
     */
    private int clearCount = 0;
    private final String serviceId;
    /**
     * A null value selects the default repository. The value is also passed on to emptyTrash.
     */
    private String targetDataspace;

    public ClearTrashOperation(ZOSBucket bucket, int retentionDays) {
        // Uses no target dataspace, so the default repository is used.
        this(bucket, retentionDays, null);
    }

    public ClearTrashOperation(ZOSBucket bucket, int retentionDays, String targetDataspace) {
        this.bucket = bucket;
        this.retentionDays = retentionDays;
        this.objectService = ComponentRegistry.resolve(ObjectService.class);
        this.pauseDuration = Configuration.getInteger("cleanup.pause.duration", 1); //milliseconds
        this.serviceId = ComponentRegistry.resolve(ConfigurationService.class).getServiceId();
        this.targetDataspace = targetDataspace;
    }

    @Override
    public void doExecute() {
        // objects deleted before this point in time are candidates for cleanup
        ZonedDateTime deleteBefore = ZonedDateTime.now(ZoneId.systemDefault()).minusDays(retentionDays);
        // With retentionDays 7, the cutoff is seven days before now; with 0, it is the current
        // moment.
        long beforeEpochMillis = deleteBefore.toInstant().toEpochMilli();

        LOG.info(String.format("Looking for files deleted before %s (epoch: %d)", deleteBefore, beforeEpochMillis));
        ObjectStore objectStore = null;

        try {
            objectStore = ObjectStoreFactory.getStoreClient(bucket.getGuid(), serviceId);
            // This assignment must come before the block lookup below, which reads the field.
            repository = targetDataspace != null ? BeanManager.lookup("ObjectRepository", ObjectRepository.class, targetDataspace) : new MickeyObjectRepository();
            // An empty list here can mean either no trashed objects or a failed lookup, because
            // both paths return empty.
            List<String> availableBlocks = findAllBlocksWithRemovableFiles(beforeEpochMillis);

            if (availableBlocks.isEmpty()) {
                LOG.warning("No blocks with deleted objects found");
                return;
            }

            LOG.info(String.format("retrieved %d blocks with removable files", availableBlocks.size()));

            for (String currentBlock : availableBlocks) {

                // skip blocks that are not available in the store
                if (isBlockUnavailable(objectStore, currentBlock)) {
                    LOG.warning(String.format("block [%s] is unavailable. cleanup of this block is being skipped", currentBlock));
                    continue;
                }
                List<Tuple<Long, String>> trashedObjectsInCurrentBlock = findTrashedObjects(currentBlock, beforeEpochMillis);

                if (trashedObjectsInCurrentBlock.isEmpty()) {
                    LOG.warning(String.format("No objects found in %s", currentBlock));
                    continue;
                }

                LOG.info(String.format("%d objects found in %s", trashedObjectsInCurrentBlock.size(), currentBlock));

                // Groups are consecutive views of the list. For example, 650 objects become groups
                // of 300, 300 and 50.
                List<List<Tuple<Long, String>>> partitionedList = Lists.partition(trashedObjectsInCurrentBlock, 300);

                for (List<Tuple<Long, String>> currentGroup : partitionedList) {

                    // Keys and resource ids are taken from the same tuples in order, so position i
                    // in both lists refers to one object.
                    List<Long> objectPrimaryKeys = currentGroup.stream().map(Tuple::getFirst).collect(Collectors.toList());
                    List<String> objectResourceIds = currentGroup.stream().map(Tuple::getSecond).collect(Collectors.toList());

                    // Store files are deleted first, and the rows are removed only when that
                    // succeeds. A failed store delete therefore leaves the rows in the repository.
                    if (removeDFSFiles(objectStore, currentBlock, objectResourceIds)) {
                        removeFromDatabase(bucket, objectPrimaryKeys);
                        clearCount += currentGroup.size();
                    }
                    // The pause runs after every group, including groups whose store deletion
                    // failed.
                    pause(pauseDuration);
                }
            }

            LOG.info(String.format("total objects cleared from bucket: %d", clearCount));
        } catch (Exception e) {
            // Every failure that reaches here is wrapped, including failures that are not about
            // the store client.
            throw new ObjectOperationFailureException(String.format("getting dfs client instance failed for bucket %s", bucket.getName()), e);
        }
    }

    /**
     * Any exception is logged with its cause and turned into an empty list, which makes doExecute
     * return early.
     */
    private List<String> findAllBlocksWithRemovableFiles(long beforeEpoch) {
        try {
            return repository._findBlocksWithTrashedObjects(bucket, beforeEpoch);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "unable to retrieve list of blocks", e.getCause());
        }
        return Collections.emptyList();
    }

    /**
     * Failures are logged and swallowed, so the loop continues with the next group.
     */
    private void removeFromDatabase(ZOSBucket bucket, List<Long> primaryKeys) {
        try {
            // Remove files from database.
            objectService.emptyTrash(bucket, targetDataspace, primaryKeys, false, 0);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, String.format("removal from the database failed for files %s", toCommaSeparatedString(primaryKeys)), e.getCause());
        }
    }

    /**
     * A StoreException is answered as "unavailable", so an uncertain block is skipped rather than
     * purged.
     */
    private boolean isBlockUnavailable(ObjectStore storage, String blockId) {
        try {
            return !storage.doesBlockExist(blockId);
        } catch (StoreException e) {
            LOG.log(Level.WARNING, String.format("Could not determine whether block [%s] is available or not. This will be treated as if the block is unavailable", blockId), e.getCause());
            return true;
        }
    }

    /**
     * Only PersistenceException becomes an empty list. Other exceptions propagate to doExecute's
     * catch and end the run.
     */
    private List<Tuple<Long, String>> findTrashedObjects(String currentBlock, long beforeEpochMillis) {
        try {
            return repository._findTrashedByBlock(bucket, currentBlock, beforeEpochMillis);
        } catch (PersistenceException e) {
            LOG.log(Level.SEVERE, "unable to retrieve trashed objects PK", e.getCause());
            return Collections.emptyList();
        }
    }

    /**
     * Returns true only when delete finishes without a StoreException. All files of one group go
     * to the store in a single call.
     */
    private boolean removeDFSFiles(ObjectStore objectStore, String block, List<String> files) {
        try {
            objectStore.delete(files, block, true);
            return true;
        } catch (StoreException e) {
            LOG.log(Level.SEVERE, String.format("unable to delete %s from block %s", String.join(", ", files), block), e.getCause());
            return false;
        }
    }

    /**
     * For example, keys 3 and 5 become "3,5".
     */
    private String toCommaSeparatedString(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * An interruption ends the pause early and is only logged.
     */
    private static void pause(long duration) {
        try {
            TimeUnit.MILLISECONDS.sleep(duration);
        } catch (InterruptedException e) {
            LOG.log(Level.WARNING, "unable to pause between successive calls", e);
        }
    }
}
