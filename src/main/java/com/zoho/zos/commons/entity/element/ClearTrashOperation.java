/*
 * Purges a bucket's trashed elements that were deleted before beforeEpochMillis. doExecute first
 * picks the element repository: a dataspace-specific bean when targetDataspace is set,
 * MickeyElementRepository otherwise. It hands trashed big-file elements to the inherited
 * purgeInBatches, then walks each block holding trashed normal files and fetches that block's
 * trashed (primary key, file name) pairs. In BATCH_SIZE groups it deletes the files from the
 * block's DfsStore and, only when that succeeds, removes the rows through
 * ElementService.emptyTrash, pausing pauseDuration milliseconds after each group. Lookup helpers
 * log failures and return empty lists, so a failed query skips work instead of aborting the run.
 */
package com.zoho.zos.commons.entity.element;

import com.google.common.collect.Lists;
import com.zoho.dfs.commons.collect.Tuple;
import com.zoho.zos.commons.AbstractClearTrashOperation;
import com.zoho.zos.commons.DfsBlockInfo;
import com.zoho.zos.commons.entity.PurgeableEntity;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.ElementOperationFailureException;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.StoreException;
import com.zoho.zos.commons.fs.support.DfsStore;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.persistence.MickeyElementRepository;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ElementService;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ClearTrashOperation extends AbstractClearTrashOperation implements PurgeElementOperation {
    private static final Logger LOG = Logger.getLogger(ClearTrashOperation.class.getName());
    private final ZOSBucket bucket;
    private final ElementService elementService;
    /**
     * Not set by the constructors; doExecute assigns it before any helper runs, and every lookup
     * helper reads it.
     */
    private ElementRepository repository;
    private final long beforeEpochMillis;
    /**
     * Running total of elements from groups whose files were deleted. It is never reset, so a
     * second doExecute on the same instance adds to the first run's total.
     */
    private int clearCount = 0;
    private final String serviceId;
    private String targetDataspace;

    public ClearTrashOperation(ZOSBucket bucket, long beforeEpochMillis) {
        // A null targetDataspace makes doExecute use MickeyElementRepository and pass a null
        // dataspace to emptyTrash.
        this(bucket, beforeEpochMillis, null);
    }

    public ClearTrashOperation(ZOSBucket bucket, long beforeEpochMillis, String targetDataspace) {
        super(bucket);
        this.bucket = bucket;
        this.beforeEpochMillis = beforeEpochMillis;
        // Both services are resolved from ComponentRegistry here, so they must be registered
        // before an operation is created, not just before it runs.
        this.elementService = ComponentRegistry.resolve(ElementService.class);
        this.serviceId = ComponentRegistry.resolve(ConfigurationService.class).getServiceId();
        this.targetDataspace = targetDataspace;
    }

    @Override
    public void doExecute() {
        LOG.info(String.format("Looking for files deleted before (epoch: %d) for bucket [%s]", beforeEpochMillis, bucket.getName()));

        try {
            repository = targetDataspace != null ? BeanManager.lookup("ElementRepository", ElementRepository.class, targetDataspace) : new MickeyElementRepository();
            // Big files are handled before any block work; a failed lookup hands purgeInBatches an
            // empty list.
            List<PurgeableEntity> bigFileElements = findTrashedBigFileElements(beforeEpochMillis);
            purgeInBatches(bigFileElements);
            /**
             * 1. get list of blocks with deleted files
             * 2. iterate on the list of blocks
             * 3. get the element ids for the deleted files (cut in batches and `foreach` traversal. If all success
             * 4. remove the elements from the database and file system
             * 5. sleep
             * repeat 3 -> 5
             */
            List<DfsBlockInfo> availableBlocks = findAllBlocksWithRemovableNormalFiles(beforeEpochMillis);
            // Big files have already been purged by this point; returning here also skips the
            // final total log.
            if (availableBlocks.isEmpty()) {
                LOG.warning(String.format("No blocks with deleted elements found for bucket [%s]", bucket.getName()));
                return;
            }

            LOG.info(String.format("retrieved %d blocks with removable files for bucket [%s]", availableBlocks.size(), bucket.getName()));

            for (DfsBlockInfo currentBlock : availableBlocks) {

				// try-with-resources closes each block's store before the next block is opened,
				// including when a batch throws.
				try (final DfsStore dfsStore = DfsStore.getStore(bucket, currentBlock.getBlockId())) {

					List<Tuple<Long, String>> trashedElementsInCurrentBlock = findTrashedElements(currentBlock.getBlockId(), beforeEpochMillis);

					if (trashedElementsInCurrentBlock.isEmpty()) {
						LOG.warning(String.format("No elements found in %s for bucket [%s]", currentBlock.getBlockId(), bucket.getName()));
						continue;
					}
					LOG.info(String.format("%d elements found in %s", trashedElementsInCurrentBlock.size(), currentBlock.getBlockId()));
					// Lists.partition yields consecutive views of at most BATCH_SIZE items; with a
					// BATCH_SIZE of 100, 250 trashed elements become groups of 100, 100 and 50.
					List<List<Tuple<Long, String>>> partitionedList = Lists.partition(trashedElementsInCurrentBlock, BATCH_SIZE);
					for (List<Tuple<Long, String>> currentGroup : partitionedList) {
						List<Long> elementPrimaryKeys = currentGroup.stream().map(Tuple::getFirst).collect(Collectors.toList());
						// Each path is the tuple's name, prefixed by the block directory and a
						// slash when that directory is non-empty. For example, directory d1 and
						// name a.bin give d1/a.bin, and an empty directory gives a.bin.
						// getDirectory must not return null here.
						List<String> elementResourceIds = currentGroup.stream().map(e -> currentBlock.getDirectory().isEmpty() ? e.getSecond() : currentBlock.getDirectory()+"/"+e.getSecond()).collect(Collectors.toList());
						// When removeDFSFiles returns false after a StoreException, the group's
						// rows stay trashed and its size is not added to clearCount.
						if (removeDFSFiles(dfsStore, currentBlock.getBlockId(), elementResourceIds)) {
							removeFromDatabase(elementPrimaryKeys);
							clearCount += currentGroup.size();
						}
						// Runs after every group, successful or not, including the last group of
						// the last block, to space out successive store and database calls.
						pause(pauseDuration);
					}

				}

            }
            LOG.info(String.format("total elements %d cleared from bucket:%s ", clearCount, bucket.getName()));
        } catch (Exception e) {
            // Any exception escaping the steps above is rethrown as
            // ElementOperationFailureException with the original as cause, such as a failed bean
            // lookup, a DfsStore open or close failure, or an unchecked error from a helper.
            // Exceptions the helpers catch themselves never reach here.
            throw new ElementOperationFailureException(String.format("getting dfs client instance failed for bucket %s", bucket.getName()), e);
        }
    }

    /**
     * Catches every exception and returns an empty list, which makes doExecute stop early with a
     * warning after the big-file purge.
     */
    private List<DfsBlockInfo> findAllBlocksWithRemovableNormalFiles(long beforeEpoch) {
        try {
            return repository._findBlocksWithTrashedNormalFiles(bucket, beforeEpoch);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "unable to retrieve list of blocks", e.getCause());
            return Collections.emptyList();
        }
    }
    @Override
    protected void removeFromDatabase(List<Long> primaryKeys) {

        try {
            // Passes the operation's targetDataspace, null when none was given, with one group's
            // primary keys. Failures are logged and not rethrown, so the remaining groups still
            // run.
            elementService.emptyTrash(bucket, targetDataspace, primaryKeys, false, 0);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, String.format("removal from the database failed for files %s", toCommaSeparatedString(primaryKeys)), e.getCause());
        }
    }

    /**
     * find big file elements
     *
     * @param beforeEpochMillis timestamp
     * @return list of big file elements
     */
    private List<PurgeableEntity> findTrashedBigFileElements(long beforeEpochMillis) {
        // Only PersistenceException becomes an empty list; unchecked exceptions reach doExecute's
        // catch and end the run.
        try {
            return repository._findTrashedBigFileElements(bucket, beforeEpochMillis);
        } catch (PersistenceException e) {
            LOG.log(Level.SEVERE, e, () -> "Unable to retrieve trashed big file objects");
            return Collections.emptyList();
        }
    }

    /**
     * find elements by block
     *
     * @param currentBlock      the block name to check in
     * @param beforeEpochMillis the epoch time
     * @return list of elements if found else empty list
     */
    private List<Tuple<Long, String>> findTrashedElements(String currentBlock, long beforeEpochMillis) {
        try {
            // A failed lookup returns an empty list, so doExecute logs that the block has no
            // elements and moves on to the next block.
            return repository._findTrashedByBlock(bucket, currentBlock, beforeEpochMillis);

        } catch (PersistenceException e) {
            LOG.log(Level.SEVERE, "unable to retrieve trashed elements PK", e.getCause());
            return Collections.emptyList();
        }

    }

    /**
     * Reports the outcome as a boolean instead of throwing, so the caller can keep a group's rows
     * when the store delete fails; only StoreException is caught.
     */
    private boolean removeDFSFiles(final ObjectStore manager, String block, List<String> files) {
        try {
            manager.deleteFiles(files, block, true);
            return true;
        } catch (StoreException e) {
            LOG.log(Level.SEVERE, String.format("unable to delete %s from block %s", String.join(", ", files), block), e.getCause());
            return false;
        }
    }

    /**
     * Joins ids without spaces for the log message; for example, keys 12 and 15 become 12,15.
     */
    private String toCommaSeparatedString(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * An interrupt during the sleep only shortens this pause and is logged; the caller's loop then
     * carries on with the next group.
     */
    private static void pause(long duration) {
        try {
            TimeUnit.MILLISECONDS.sleep(duration);
        } catch (InterruptedException e) {
            LOG.log(Level.WARNING, "unable to pause between successive calls", e);
        }
    }
}
