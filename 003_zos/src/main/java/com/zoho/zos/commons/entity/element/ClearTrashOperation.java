/*
 * Purges trashed elements of one bucket that were deleted before a cutoff time, removing their
 * stored files block by block and then their database rows. doExecute picks a repository, asks it
 * for the blocks holding such elements, and skips any block the object store reports missing or
 * cannot check. For each remaining block it fetches (primary key, resource id) pairs and handles
 * them in groups of 300. Each group's store files are deleted first, its rows go through
 * ElementService only if that delete succeeded, and a short pause follows. Lookup failures in the
 * helpers are logged and become empty lists, so they end the run or skip a block instead of
 * throwing.
 */
package com.zoho.zos.commons.entity.element;

import com.google.common.collect.Lists;
import com.zoho.conf.Configuration;
import com.zoho.dfs.commons.collect.Tuple;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.ElementOperationFailureException;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.ObjectStoreFactory;
import com.zoho.zos.commons.fs.StoreException;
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

public class ClearTrashOperation implements PurgeElementOperation{

	private static final Logger LOG = Logger.getLogger(ClearTrashOperation.class.getName());

    private final ZOSBucket bucket;
    private final ElementService elementService;
    /**
     * Not final because doExecute assigns it on every run; the helper queries read it, so they
     * only work after that assignment.
     */
    private ElementRepository repository;
    private final long beforeEpochMillis;
    /**
     * Milliseconds to sleep after each group, read from "cleanup.pause.duration" with a default of
     * 1.
     */
    private final int pauseDuration;
    /**
     * Only ever incremented, so repeated doExecute calls on the same instance keep adding to the
     * total.
     */
    private int clearCount = 0;
    private final String serviceId;
    /**
     * Null selects MickeyElementRepository; otherwise it names the dataspace for the bean lookup
     * and is also passed to emptyTrash.
     */
    private String targetDataspace;
    
    /**
     * Delegates with a null dataspace, so this form always uses MickeyElementRepository.
     */
    public ClearTrashOperation(ZOSBucket bucket, long beforeEpochMillis) {
    	this(bucket, beforeEpochMillis, null);
    }

    /**
     * Services and configuration are resolved here, so the component registry must already hold
     * ElementService and ConfigurationService when the operation is built.
     */
    public ClearTrashOperation(ZOSBucket bucket, long beforeEpochMillis, String targetDataspace) {
        this.bucket = bucket;
        this.beforeEpochMillis = beforeEpochMillis;
        this.elementService = ComponentRegistry.resolve(ElementService.class);
        this.pauseDuration = Configuration.getInteger("cleanup.pause.duration", 1);
        this.serviceId = ComponentRegistry.resolve(ConfigurationService.class).getServiceId();
        this.targetDataspace = targetDataspace;
    }

	@Override
	public void doExecute(){
		LOG.info(String.format("Looking for files deleted before (epoch: %d)", beforeEpochMillis));
		ObjectStore objectStore = null;
		try {
			// The store client is keyed by the bucket guid and this service's id, and one client
			// is reused for every block in the run.
			objectStore = ObjectStoreFactory.getStoreClient(bucket.getGuid(), serviceId);
			repository = targetDataspace != null ? BeanManager.lookup("ElementRepository", ElementRepository.class, targetDataspace) : new MickeyElementRepository();
	        List<String> availableBlocks = findAllBlocksWithRemovableFiles(beforeEpochMillis);
	        // An empty list means either no matching blocks or a failed lookup, because
	        // findAllBlocksWithRemovableFiles turns errors into an empty list.
	        if (availableBlocks.isEmpty()) {
	            LOG.warning("No blocks with deleted elements found");
	            return;
	        }
	        LOG.info(String.format("retrieved %d blocks with removable files", availableBlocks.size()));

	        for (String currentBlock : availableBlocks) {
	            if (isBlockUnavailable(objectStore, currentBlock)) {
	                LOG.warning(String.format("block [%s] is unavailable. cleanup of this block is being skipped", currentBlock));
	                continue;
	            }
	            List<Tuple<Long, String>> trashedElementsInCurrentBlock = findTrashedElements(currentBlock, beforeEpochMillis);
	            if (trashedElementsInCurrentBlock.isEmpty()) {
	                LOG.warning(String.format("No elements found in %s", currentBlock));
	                continue;
	            }
	            LOG.info(String.format("%d elements found in %s", trashedElementsInCurrentBlock.size(), currentBlock));
	            // Deletes go out in chunks of 300; for example, 650 trashed elements give groups
	            // of 300, 300 and 50.
	            List<List<Tuple<Long, String>>> partitionedList = Lists.partition(trashedElementsInCurrentBlock, 300);
	            for (List<Tuple<Long, String>> currentGroup : partitionedList) {
	                List<Long> elementPrimaryKeys = currentGroup.stream().map(Tuple::getFirst).collect(Collectors.toList());
	                List<String> elementResourceIds = currentGroup.stream().map(Tuple::getSecond).collect(Collectors.toList());
	                // Store files are removed before rows, and a failed store delete leaves that
	                // group's rows in the trash untouched.
	                if (removeDFSFiles(objectStore, currentBlock, elementResourceIds)) {
	                    removeFromDatabase(bucket, elementPrimaryKeys);
	                    // Counts the group even if removeFromDatabase logged a failure, since that
	                    // method reports nothing back.
	                    this.clearCount += currentGroup.size();
	                }
	                // Runs after every group, whether or not its delete succeeded.
	                pause(pauseDuration);
	            }
	        }
	        LOG.info(String.format("total elements cleared from bucket: %d", this.clearCount));
		} 
		catch (Exception e) {
			throw new ElementOperationFailureException(String.format("getting dfs client instance failed for bucket %s", this.bucket.getName()), e);
		}
    }

    /**
     * Catches every exception and logs its cause, returning an empty list so doExecute stops
     * early.
     */
    private List<String> findAllBlocksWithRemovableFiles(long beforeEpoch) {
        try {
            return repository._findBlocksWithTrashedElements(bucket, beforeEpoch);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "unable to retrieve list of blocks", e.getCause());
        }
        return Collections.emptyList();
    }

    /**
     * A failure is logged with the keys joined by commas and then swallowed, so the loop moves on
     * to the next group.
     */
    private void removeFromDatabase(ZOSBucket bucket, List<Long> primaryKeys) {
        try {
            this.elementService.emptyTrash(bucket, targetDataspace, primaryKeys, false, 0);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, String.format("removal from the database failed for files %s", toCommaSeparatedString(primaryKeys)), e.getCause());
        }
    }

    /**
     * Returns true both when the store says the block does not exist and when the check throws
     * StoreException, so doubtful blocks are skipped.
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
     * Only PersistenceException is turned into an empty list; any other exception propagates to
     * doExecute's catch and ends the run.
     */
    private List<Tuple<Long, String>> findTrashedElements(String currentBlock, long beforeEpochMillis){
        try {
            return repository._findTrashedByBlock(bucket, currentBlock, beforeEpochMillis);
        } catch (PersistenceException e) {
            LOG.log(Level.SEVERE, "unable to retrieve trashed elements PK", e.getCause());
        }
        return Collections.emptyList();
    }

    /**
     * Returns true only when the store delete of all files in the group completes without
     * StoreException.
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
     * For example, keys [5, 9, 12] give "5,9,12".
     */
    private String toCommaSeparatedString(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
    
    /**
     * An interrupt during the sleep is logged and not rethrown, so the cleanup loop continues.
     */
    private static void pause(long duration) {
        try {
            TimeUnit.MILLISECONDS.sleep(duration);
        } catch (InterruptedException e) {
            LOG.log(Level.WARNING, "unable to pause between successive calls", e);
        }
    }
}
