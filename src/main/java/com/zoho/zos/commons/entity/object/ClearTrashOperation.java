/*
 * Permanently removes objects from a bucket's trash once they are older than a retention window.
 * Big-file objects are purged first through the inherited purgeInBatches. Normal files are then
 * processed block by block: trashed entries in each DFS block are split into batches, their files
 * are deleted from the store, and only then are their database rows removed. The repository is
 * chosen at the start of each doExecute, so the private lookup helpers rely on doExecute having
 * run first. clearCount totals the objects whose file deletion succeeded.
 */
package com.zoho.zos.commons.entity.object;

import com.google.common.collect.Lists;
import com.zoho.dfs.commons.collect.Tuple;
import com.zoho.zos.commons.AbstractClearTrashOperation;
import com.zoho.zos.commons.DfsBlockInfo;
import com.zoho.zos.commons.entity.PurgeableEntity;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.ObjectOperationFailureException;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.StoreException;
import com.zoho.zos.commons.fs.support.DfsStore;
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

public class ClearTrashOperation extends AbstractClearTrashOperation implements ObjectOperation {

	private static final Logger LOG = Logger.getLogger(ClearTrashOperation.class.getName());
	private final ZOSBucket bucket;
	private final ObjectService objectService;
	/**
	 * Assigned in doExecute, not in the constructor; it stays null until the first execution.
	 */
	private ObjectRepository repository;
	private final int retentionDays;
	private int clearCount = 0;
	private final String serviceId;
	private String targetDataspace;

	/**
	 * @param bucket
	 *            the bucket whose objects needs to be cleared from trash
	 * @param retentionDays
	 *            number of days trashed objects are kept before clearing
	 */
	public ClearTrashOperation(ZOSBucket bucket, int retentionDays) {
		// Passes a null dataspace, which makes doExecute use a MickeyObjectRepository.
		this(bucket, retentionDays, null);
	}
	
	public ClearTrashOperation(ZOSBucket bucket, int retentionDays, String targetDataspace) {
		super(bucket);
		this.bucket = bucket;
		this.retentionDays = retentionDays;
		this.objectService = ComponentRegistry.resolve(ObjectService.class);
		this.serviceId = ComponentRegistry.resolve(ConfigurationService.class).getServiceId();
		this.targetDataspace = targetDataspace;
	}

	@Override
	public void doExecute() {
		// The cutoff is the current system-zone time minus retentionDays; with 30, only objects
		// trashed more than 30 days before now qualify.
		ZonedDateTime deleteBefore = ZonedDateTime.now(ZoneId.systemDefault()).minusDays(retentionDays);
		long beforeEpochMillis = deleteBefore.toInstant().toEpochMilli();
		LOG.info(String.format("Looking for files deleted before %s (epoch: %d) in bucket %s", deleteBefore, beforeEpochMillis, bucket.getName()));
		try {
			// A named dataspace is resolved through BeanManager; otherwise the default
			// MickeyObjectRepository is used.
			this.repository = targetDataspace != null ? BeanManager.lookup("ObjectRepository", ObjectRepository.class, targetDataspace) : new MickeyObjectRepository();
			// Big files are purged before the block scan, so they are cleared even when no
			// normal-file blocks are found below.
			List<PurgeableEntity> bigFileObjects = findTrashedBigFileObjects(beforeEpochMillis);
			purgeInBatches(bigFileObjects);
			List<DfsBlockInfo> availableBlocks = findAllBlocksWithRemovableNormalFiles(beforeEpochMillis);
			// Lookup failures also arrive here as an empty list, because
			// findAllBlocksWithRemovableNormalFiles swallows them; the total-count log is skipped
			// on this path.
			if (availableBlocks.isEmpty()) {
				LOG.warning(String.format("No blocks with deleted objects found in bucket %s", bucket.getName()));
				return;
			}
			LOG.info(String.format("retrieved %d blocks with removable files in bucket %s", availableBlocks.size(), bucket.getName()));
			for (DfsBlockInfo currentBlock : availableBlocks) {
				// DfsStore is AutoCloseable, so it is closed after each block
				try (DfsStore dfsStore = DfsStore.getStore(bucket, currentBlock.getBlockId())) {
					String currentBlockId = currentBlock.getBlockId();
					List<Tuple<Long, String>> trashedObjectsInCurrentBlock = findTrashedObjects(currentBlockId, beforeEpochMillis);
					if (trashedObjectsInCurrentBlock.isEmpty()) {
						LOG.warning(String.format("No objects found in %s", currentBlockId));
						continue; // loop to next block
					}
					LOG.info(String.format("%d objects found in %s", trashedObjectsInCurrentBlock.size(), currentBlockId));
					
					// Lists.partition yields consecutive sublists of BATCH_SIZE, with the last one
					// smaller; with a size of 100, 250 objects give groups of 100, 100 and 50.
					List<List<Tuple<Long, String>>> partitionedList = Lists.partition(trashedObjectsInCurrentBlock, BATCH_SIZE);
					
					for (List<Tuple<Long, String>> currentGroup : partitionedList) {
						List<Long> objectPrimaryKeys = currentGroup.stream()
																		   .map(Tuple::getFirst)
																		   .collect(Collectors.toList());
						
						// The block's directory is prefixed when non-empty, so directory "d1" and
						// id "abc" give "d1/abc"; an empty directory leaves the id as it is.
						List<String> objectResourceIds = currentGroup.stream()
																 .map(e -> currentBlock.getDirectory().isEmpty() ? e.getSecond() : currentBlock.getDirectory()+"/"+e.getSecond())
																 .collect(Collectors.toList());
						
						// Rows are removed only after the store deletion succeeds; if it fails,
						// the rows stay and the same objects are found again on a later run. The
						// count grows even if removeFromDatabase then logs a failure, because that
						// method does not report errors back.
						if(removeDFSFiles(dfsStore, currentBlockId, objectResourceIds))  { 
							removeFromDatabase(objectPrimaryKeys);
							clearCount += currentGroup.size();
						}
						
						// Runs after every group, including the last one and groups whose deletion
						// failed.
						pause(pauseDuration); // pause between successive batches
					}
				}
			}
			
			LOG.info(String.format("total objects cleared from bucket: %d", clearCount));
			
		} catch (Exception e) {
			// Any failure from any step, including repository lookup and store opening, is
			// rethrown with this same message.
			throw new ObjectOperationFailureException(String.format("getting dfs client instance failed for bucket %s", bucket.getName()), e);
		}
		
	}
	
	private List<DfsBlockInfo> findAllBlocksWithRemovableNormalFiles(long beforeEpoch) {
		try {
			return repository._findBlocksWithTrashedNormalFiles(bucket, beforeEpoch);
		} catch (Exception e) {
			// Errors are logged and turned into an empty list, which makes doExecute stop with a
			// "no blocks" warning.
			LOG.log(Level.SEVERE, "unable to retrieve list of blocks", e.getCause());
			return Collections.emptyList();
		}
	}
	
	@Override
	protected void removeFromDatabase(List<Long> primaryKeys) {
		try {
			// Failures are logged with the affected keys and not rethrown, so the batch loop
			// continues.
			objectService.emptyTrash(bucket, targetDataspace, primaryKeys, false, 0);
		} catch(Exception e) {
			LOG.log(Level.SEVERE, String.format("removal from the database failed for files %s", toCommaSeparatedString(primaryKeys)), e.getCause());
		}
	}
	
	private List<PurgeableEntity> findTrashedBigFileObjects(long beforeEpochMillis) {
		try {
			// A PersistenceException yields an empty list, so the normal-file phase still runs.
			return repository._findTrashedBigFileObjects(bucket, beforeEpochMillis);
		} catch (PersistenceException e) {
			LOG.log(Level.SEVERE, e, () -> "Unable to retrieve trashed big file objects");
			return Collections.emptyList();
		}
	}


	// returns primary key and resource id of each object in the block trashed before the given time
	private List<Tuple<Long, String>> findTrashedObjects(String currentBlock, long beforeEpochMillis) {
		try {
			// On a PersistenceException the empty result makes doExecute skip this block with a
			// warning.
			return repository._findTrashedByBlock(bucket, currentBlock, beforeEpochMillis);
		} catch (PersistenceException e) {
			LOG.log(Level.SEVERE, "unable to retrieve trashed objects PK", e.getCause());
			return Collections.emptyList();
		}
	}

	private boolean removeDFSFiles(ObjectStore objectStore, String block, List<String> files) {
		try {
			// Deletes the whole group in one store call; a StoreException makes this method return
			// false, while any other exception propagates to doExecute's catch.
			objectStore.deleteFiles(files, block, true);
			return true;
		}catch (StoreException e) {
			LOG.log(Level.SEVERE, String.format("unable to delete %s from block %s", String.join(", ", files), block), e.getCause());
		}
		return false;
	}

	private String toCommaSeparatedString(List<Long> ids) {
		return ids.stream()
				  .map(String::valueOf)
				  .collect(Collectors.joining(","));
	}
	
	private static void pause(long duration) {
		try {
			// An interruption is logged and not rethrown, so the caller's batch loop carries on.
			TimeUnit.MILLISECONDS.sleep(duration);
		}catch (InterruptedException e) {
			LOG.log(Level.WARNING, "unable to pause between successive calls", e);
		}
	}
}
