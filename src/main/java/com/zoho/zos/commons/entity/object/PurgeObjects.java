/*
 * Deletes a bucket's stored file data and the matching database records, either for a given list
 * of objects or for the whole bucket. Big files are deleted one at a time through a store opened
 * for each file's block, and records are then removed only for the files whose storage deletion
 * succeeded. Normal files are grouped by block and partition and deleted in batches of 500 through
 * one store per group. A whole-bucket purge handles big files first, then deletes each block's
 * directory before clearing that block's object and element records, and clears the container
 * tables last. Every repository call and store lookup is scoped to the one bucket passed to the
 * constructor.
 */
package com.zoho.zos.commons.entity.object;

import com.google.common.collect.Lists;
import com.zoho.zos.commons.DfsBlockInfo;
import com.zoho.zos.commons.dfs.entity.DfsBigFile;
import com.zoho.zos.commons.dfs.entity.DfsFile;
import com.zoho.zos.commons.dfs.params.DfsFileDeleteParams;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ContainerRepository;
import com.zoho.zos.commons.entity.element.ElementRepository;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.StoreException;
import com.zoho.zos.commons.fs.support.DfsStore;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.util.ListBatching;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class PurgeObjects {

	private static final Logger LOG = Logger.getLogger(PurgeObjects.class.getName());
	/**
	 * The repositories are resolved from ComponentRegistry when the instance is built, so the
	 * registry must already hold them by then.
	 */
	private final ObjectRepository objectRepository = ComponentRegistry.resolve(ObjectRepository.class);
	private final ElementRepository elementRepository = ComponentRegistry.resolve(ElementRepository.class);
	private final ContainerRepository containerRepository = ComponentRegistry.resolve(ContainerRepository.class);
	private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);

	private ZOSBucket bucket;

	/**
	 * Every paged query starts at offset 0 because each batch deletes the rows it just fetched, so
	 * the next query at offset 0 returns the following rows.
	 */
	private static final int START = 0;
	/**
	 * One size is used for list partitions, big-file batches, query limits and query-count
	 * estimates, so changing it changes all four together.
	 */
	private static final int BATCH_SIZE = 500;


	public PurgeObjects(ZOSBucket bucket) {
		this.bucket = bucket;
	}

	/**
	 * An unavailable block is logged and the method returns normally, so the caller goes on with
	 * its next batch. Any other exception, including a StoreException of another type, is rethrown
	 * wrapped in a ZOSException.
	 */
	private void wrapAndThrowException(DfsBlockInfo dfsBlockInfo, Exception e) throws ZOSException {
		if (
				e instanceof StoreException &&
						((StoreException) e).getErrorType() == StoreException.ErrorType.BLOCK_NOT_AVAILABLE) {
			LOG.warning(String.format("block [%s] with partition [%s] is unavailable. cleanup of this block is being skipped",
					dfsBlockInfo.getBlockId(), dfsBlockInfo.getDirectory()));
			return;
		}
		throw new ZOSException(e);
	}

	/**
	 * Applies the same block-unavailable test but never throws: other failures are logged as
	 * warnings so the caller can move on to the next block.
	 */
	private void logExceptionAndContinue(DfsBlockInfo dfsBlockInfo, Exception e) {
		if (
				e instanceof StoreException &&
						((StoreException) e).getErrorType() == StoreException.ErrorType.BLOCK_NOT_AVAILABLE) {
			LOG.warning(String.format("block [%s] with partition [%s] is unavailable. cleanup of this block is being skipped",
					dfsBlockInfo.getBlockId(), dfsBlockInfo.getDirectory()));
			return;
		}
		LOG.log(Level.WARNING, "Some issue in deleting directory", e);
	}

	/**
	 * The list must be modifiable, because big files are removed from it in place. When the call
	 * returns, the caller's list holds only the normal files. A failure while purging big files
	 * aborts the call before any normal file is touched.
	 */
	public void purgeObjects(List<ZOSObject> files) throws ZOSException {
		
		// From here on, files holds only normal files, and that is what the grouping below relies
		// on.
		List<ZOSObject> bigFileObjects = filterBigFiles(files);

		LOG.info("Big file present in passed list: " + bigFileObjects.size());
		try {
			if (!bigFileObjects.isEmpty()) {
				purgeBigFiles(bigFileObjects);
			}
		} catch (Exception e) {
			throw new ZOSException(e);
		}
		Map<DfsBlockInfo, List<ZOSObject>> blockIdObjectMap = groupNormalFilesByBlockId(files);
		for (DfsBlockInfo dfsBlockInfo : blockIdObjectMap.keySet()) {
			// The store is opened once per block and partition key and closed only after all of
			// that key's batches have run.
			try (DfsStore dfsStore = DfsStore.getStore(bucket, dfsBlockInfo.getBlockId())) {
				// For example, 1200 objects in one block become batches of 500, 500 and 200.
				List<List<ZOSObject>> currentBatch = Lists.partition(blockIdObjectMap.get(dfsBlockInfo), BATCH_SIZE);
				for (List<ZOSObject> objects : currentBatch) {
					try {
						// Disk files are deleted, and the records are removed from the object
						// table, not the element table.
						purgeNormalFiles(dfsBlockInfo.getBlockId(), dfsStore, objects, true, false);
					} catch (Exception e) {
						// When the block is unavailable, execution falls through to the next batch
						// of the same block; any other error stops the whole purge.
						wrapAndThrowException(dfsBlockInfo, e);
					}
				}
			}

		}

	}

	/**
	 * Big files are purged before blocks are collected. Their records are then gone, so the block
	 * queries below return only blocks that hold normal files.
	 */
	public void purgeBucket() throws Exception {
		try {
			// fetch all the object and element records (even the objects in the trash) of type big file for the given bucket
			List<ZOSObject> bigFileObjects = objectRepository.findBigFileObjectsInBucket(bucket);
			List<ZOSObject> bigFileObjectsInTrash = objectRepository.findBigFileObjectsInTrash(bucket);
			List<ZOSObject> bigFileElements = elementRepository.findBigFiles(bucket);
			List<ZOSObject> bigFilesInElementTrash = elementRepository.findBigFilesInTrash(bucket);

			// delete all the acquired records from the DFS
			purgeBigFiles(bigFileObjects);
			purgeBigFiles(bigFileObjectsInTrash);
			// The flag pair selects the table: (true, false) deletes element rows, and (true,
			// true) clears the element trash.
			purgeBigFiles(bigFileElements, true, false);
			purgeBigFiles(bigFilesInElementTrash, true, true);

			// fetch all the blocks for the objects and elements that are normal
			HashSet<DfsBlockInfo> zosObjectBlocks = objectRepository.findBlockIds(bucket);
			HashSet<DfsBlockInfo> zosObjectBlocksInTrash = objectRepository.findBlockIdsInTrash(bucket);
			HashSet<DfsBlockInfo> elementBlocks = elementRepository.findBlockIdsForNormalFiles(bucket);
			// The returned collection is copied into a HashSet so it can be merged with the other
			// three sets.
			HashSet<DfsBlockInfo> elementBlocksInTrash = new HashSet<>(elementRepository._findBlocksWithTrashedNormalFiles(bucket, System.currentTimeMillis()));

			// The union removes blocks that appear in several tables, using DfsBlockInfo equality,
			// so each directory is deleted and cleaned only once.
			HashSet<DfsBlockInfo> blockIds = new HashSet<>();
			blockIds.addAll(zosObjectBlocks);
			blockIds.addAll(zosObjectBlocksInTrash);
			blockIds.addAll(elementBlocks);
			blockIds.addAll(elementBlocksInTrash);

			LOG.info((String.format("Total blocks found in bucket [%s] : [%d]", bucket.getGuid(), blockIds.size())));

			cleanUpBlocks(blockIds);
			clearContainersInBucket(bucket);

		} catch (Exception e) {
			throw new ZOSException(e);
		}

	}

	/**
	 * Within each block, the directory is deleted before the metadata. A StoreException from
	 * deleteDirectory therefore skips the metadata cleanup for that block and the loop continues,
	 * while a ZOSException ends the loop.
	 */
	private void cleanUpBlocks(HashSet<DfsBlockInfo> blockIds) throws ZOSException {
		for (DfsBlockInfo dfsBlockInfo : blockIds) {
			try {
				deleteDirectory(dfsBlockInfo);
				doMetaCleanup(dfsBlockInfo);
			} catch (StoreException e) {
				logExceptionAndContinue(dfsBlockInfo, e);
			}
		}
	}

	private void doMetaCleanup(DfsBlockInfo dfsBlockInfo) throws ZOSException {
		//clear objects meta
		clearZOSObjectsMeta(bucket, dfsBlockInfo);
		//clear trashed files meta in batches of 500 files
		clearObjectsTrashMeta(bucket, dfsBlockInfo);
		//clear elements meta
		clearZOSElementMeta(bucket, dfsBlockInfo);
		//clear trashed elements meta in batches of 500 elements
		clearElementsTrashMeta(bucket, dfsBlockInfo);
	}

	/**
	 * The two container-element tables are emptied before the two container tables. Each table is
	 * counted just before it is cleared, so the count reflects what is left at that moment.
	 */
	private void clearContainersInBucket(ZOSBucket bucket) throws ZOSException {
		int totalCount = 0;
		try {
			totalCount = elementRepository.countContainer(bucket, "ZOSContainerElements");
			deleteContainer(totalCount, bucket, "ZOSContainerElements", "ZCE_ID");
			totalCount = elementRepository.countContainer(bucket, "ContainerElementsTrash");
			deleteContainer(totalCount, bucket, "ContainerElementsTrash", "ZCE_ID");
			totalCount = elementRepository.countContainer(bucket, "ZOSContainers");
			LOG.info(String.format("Total of [%d] containers found", totalCount));
			deleteContainer(totalCount, bucket, "ZOSContainers", "CONTAINER_ID");
			totalCount = elementRepository.countContainer(bucket, "ContainersTrash");
			deleteContainer(totalCount, bucket, "ContainersTrash", "CONTAINER_ID");
		} catch (PersistenceException e) {
			throw new ZOSException(e);
		}
	}

	/**
	 * The loop runs the estimated number of times. Each pass fetches up to 500 ids from offset 0
	 * and deletes them. For a count of 1001, it runs three passes of 500, 500 and 1. The two
	 * container tables are looked up by table alone, while the element-link tables are also given
	 * the key column.
	 */
	private void deleteContainer(int totalCount, ZOSBucket bucket, String tableName, String primaryKey) throws ZOSException {
		int estimatedQueries = estimateNumberOfQueries(totalCount);
		List<Long> containerIds = new ArrayList<>();
		try {
			while (estimatedQueries > 0) {
				if (tableName == "ZOSContainers" || tableName == "ContainersTrash") {
					containerIds = containerRepository.findContainerIdsInContainersTable(bucket, tableName, START, BATCH_SIZE);
				} else {
					containerIds = containerRepository.findContainerIds(bucket, tableName, primaryKey, START, BATCH_SIZE);
				}
				containerRepository.delete(bucket, containerIds, tableName);
				--estimatedQueries;
			}
		} catch (PersistenceException e) {
			throw new ZOSException(e);
		}
	}

	/**
	 * Trashed object ids for the block are cleared in passes of up to 500 ids. The number of
	 * passes is fixed from the count taken before the first delete.
	 */
	private void clearObjectsTrashMeta(ZOSBucket bucket, DfsBlockInfo dfsBlockInfo) throws ZOSException {
		int totalFilesInTrashForBlock = 0;
		try {
			totalFilesInTrashForBlock = objectRepository.countTrashedObjectsInBlock(dfsBlockInfo.getBlockId(), bucket);
		} catch (PersistenceException e) {
			throw new ZOSException(e);
		}
		int estimatedQueries = estimateNumberOfQueries(totalFilesInTrashForBlock);
		while (estimatedQueries > 0) {
			try {
				long[] objectIds = objectRepository.findObjectIdsInTrashForBlock(bucket, dfsBlockInfo.getBlockId(), START, BATCH_SIZE);
				objectRepository.clearTrash(bucket, objectIds);
				estimatedQueries--;
			} catch (PersistenceException e) {
				throw new ZOSException(e);
			}
		}
	}

	/**
	 * Works the same way as the object-trash cleanup, but counts and clears trashed elements for
	 * the block.
	 */
	private void clearElementsTrashMeta(ZOSBucket bucket, DfsBlockInfo dfsBlockInfo) throws ZOSException {
		int totalTrashedElementsInBlock = 0;
		try {
			totalTrashedElementsInBlock = elementRepository.countTrashedElementsInBlock(dfsBlockInfo.getBlockId(), bucket);
			LOG.info("Total trashed elements in block: "+ totalTrashedElementsInBlock);
		} catch (PersistenceException e) {
			throw new ZOSException(e);
		}
		int estimatedQueries = estimateNumberOfQueries(totalTrashedElementsInBlock);
		// as the records are being deleted, new set of files would move up in position for each batch query
		while (estimatedQueries > 0) {
			try {
				long[] elementIds = elementRepository.findElementIdsInTrashForBlock(bucket, dfsBlockInfo.getBlockId(), START, BATCH_SIZE);
				elementRepository.clearTrash(bucket, elementIds);
				estimatedQueries--;
			} catch (PersistenceException e) {
				throw new ZOSException(e);
			}
		}
	}

	/**
	 * Counts the block's element rows, then deletes them in passes of up to 500. A failure of the
	 * count itself always ends the cleanup with a ZOSException.
	 */
	private void clearZOSElementMeta(ZOSBucket bucket, DfsBlockInfo dfsBlockInfo) throws ZOSException {
		int totalObjectsInBlock = 0;
		try {
			totalObjectsInBlock = elementRepository.countElementsInBlock(dfsBlockInfo.getBlockId());
		} catch (Exception e) {
			throw new ZOSException(e);
		}
		LOG.info((String.format("Total normal elements found in block [%s] : [%d]", dfsBlockInfo.getBlockId(), totalObjectsInBlock)));
		int estimatedQueries = estimateNumberOfQueries(totalObjectsInBlock);
		while (estimatedQueries > 0) {
			try {
				List<ZOSObject> zosElements = elementRepository.findElementsInBlock(dfsBlockInfo.getBlockId(), bucket, START, BATCH_SIZE); //this is fetching in batches of 500
				// The fetched ids are turned into a long array, the form deleteAllElements takes.
				elementRepository.deleteAllElements(bucket, zosElements.stream().map(ZOSObject::getId).collect(Collectors.toList()).stream().mapToLong(l -> l).toArray());
			} catch (PersistenceException e) {
				wrapAndThrowException(dfsBlockInfo, e);
			}
			estimatedQueries--;
		}
	}

	/**
	 * Counts the block's object rows, then deletes them in passes of up to 500. When
	 * wrapAndThrowException returns instead of throwing, the pass counter still goes down, so the
	 * loop still ends.
	 */
	private void clearZOSObjectsMeta(ZOSBucket bucket, DfsBlockInfo dfsBlockInfo) throws ZOSException {
		int totalObjectsInBlock = 0;
		try {
			totalObjectsInBlock = objectRepository.countObjectsInBlock(dfsBlockInfo.getBlockId());
		} catch (Exception e) {
			throw new ZOSException(e);
		}
		LOG.info((String.format("Total normal objects found in block [%s] : [%d]", dfsBlockInfo.getBlockId(), totalObjectsInBlock)));
		int estimatedQueries = estimateNumberOfQueries(totalObjectsInBlock);
		while (estimatedQueries > 0) {
			try {
				List<ZOSObject> zosObjects = objectRepository.findObjectsInBlock(dfsBlockInfo.getBlockId(), bucket, START, BATCH_SIZE);
				objectRepository.deleteAllObjects(bucket, zosObjects.stream().map(ZOSObject::getId).collect(Collectors.toList()).stream().mapToLong(l -> l).toArray());
			} catch (PersistenceException e) {
				wrapAndThrowException(dfsBlockInfo, e);
			}
			estimatedQueries--;
		}
	}

	/**
	 * The disk files are deleted before the rows, so if the disk deletion throws, the records stay
	 * in place. The elements flag chooses between the element table and the object table.
	 */
	protected void purgeNormalFiles(String blockId, ObjectStore dfsStore, List<ZOSObject> objects, boolean deleteFiles, boolean elements) throws StoreException, PersistenceException {
		// The ids are taken in the order of objects and are shared by both branches below.
		long[] objectIds = objects.stream().map(ZOSObject::getId).collect(Collectors.toList()).stream().mapToLong(l -> l).toArray();
		if (deleteFiles) {
			List<String> filePaths = new ArrayList<>();
			for (ZOSObject object : objects) {
				filePaths.add(object.getObjectNameOnDisk());
			}
			dfsStore.deleteFilesInstantly(filePaths, blockId, true);
		}
		if (elements) {
			elementRepository.deleteAllElements(bucket, objectIds);
			LOG.info("Deleted normal elements count: " + objectIds.length);
		} else {
			objectRepository.deleteAllObjects(bucket, objectIds);
			LOG.info("Deleted normal objects count: " + objectIds.length);
		}
	}

	/**
	 * Defaults to removing rows from the object table.
	 */
	private void purgeBigFiles(List<ZOSObject> files) {
		purgeBigFiles(files, false, false);
	}

	/**
	 * A null list does nothing. Files are processed in batches of 500, with a 1 ms pause between
	 * batches. Only the ids whose storage deletion succeeded are removed, so files that fail keep
	 * their records. A PersistenceException is rethrown unchecked because the batch lambda cannot
	 * throw checked exceptions. Both public callers catch it and wrap it in a ZOSException.
	 */
	private void purgeBigFiles(List<ZOSObject> files, boolean elements, boolean trash) {
		if (files == null){
			return;
		}
		ListBatching.of(files).sleepBetweenBatches(Duration.of(1, ChronoUnit.MILLIS))
				.withBatchSize(BATCH_SIZE).execute(batch -> {
					List<ZOSObject> successfulItems = deleteAllFromDfsAndGetSuccessful(batch);
					long[] successfulIds = successfulItems.stream().map(ZOSObject::getId)
							.collect(Collectors.toList()).stream().mapToLong(l -> l).toArray();
					try{
						if (elements && trash) {
							elementRepository.clearTrash(bucket, successfulIds);
						} else if (elements) {
							elementRepository.deleteAllElements(bucket, successfulIds);
						} else {
							objectRepository.deleteAllObjects(bucket, successfulIds);
						}
					} catch (PersistenceException e){
						throw new RuntimeException(e);
					}
					LOG.info("Total big files deleted: " + successfulIds.length);
				});
	}

	/**
	 * Opens a store for each file's own block, so files in one batch can span blocks. A
	 * ZOSException from the deletion is logged, and that file is left out of the result.
	 */
	private List<ZOSObject> deleteAllFromDfsAndGetSuccessful(List<ZOSObject> files) {
		return files.stream().filter(entity -> {
			try(final DfsStore dfsStore = DfsStore.getStore(bucket, entity.getBlockId())) {
				deleteFromDfs(entity, dfsStore);
				return true;
			}catch (ZOSException e){
				LOG.log(Level.WARNING, e, () -> String.format("Unable to delete object [%d] from DFS", entity.getId()));
				return false;
			}
		}).collect(Collectors.toList());
	}

	/**
	 * The file name and the directory name are both the resource id. The delete is instant and
	 * also applies to the DR copy. A StoreException is turned into a ZOSException, which is what
	 * the caller's filter catches.
	 */
	private void deleteFromDfs(ZOSObject entity, ObjectStore dfsStore) throws ZOSException {
		DfsFile dfsFile = DfsBigFile.builder()
				.withFileName(entity.getResourceId())
				.withDirectoryName(entity.getResourceId()).build();
		DfsFileDeleteParams deleteParams = DfsFileDeleteParams.builder()
				.withStore(dfsStore)
				.shouldDeleteInstantly(true)
				.shouldDeleteFromDr(true)
				.fromBlockId(entity.getBlockId()).build();
		try {
			dfsFile.delete(deleteParams);
		} catch (StoreException e) {
			throw new ZOSException(e);
		}
	}

	/**
	 * Removes matches from the caller's list through the iterator. A list that does not support
	 * removal throws UnsupportedOperationException here. Big files keep their original order in
	 * the returned list.
	 */
	private List<ZOSObject> filterBigFiles(List<ZOSObject> objects) {
		List<ZOSObject> bigFileObjects = new ArrayList<>();
		Iterator<ZOSObject> iterator = objects.listIterator();
		
		while (iterator.hasNext()) {
			ZOSObject object = iterator.next();
			if (object.isBigFile()) {
				bigFileObjects.add(object);
				iterator.remove();
			}
		}
		return bigFileObjects;
	}

	/**
	 * The key is the block id plus the partition id as a directory. A partition id of 0 gives no
	 * directory, so the same block under partitions 0 and 3 forms two groups, the second with
	 * directory "3".
	 */
	private Map<DfsBlockInfo, List<ZOSObject>> groupNormalFilesByBlockId(List<ZOSObject> objects) {
		Map<DfsBlockInfo, List<ZOSObject>> blockIdObjectMap = new HashMap<>();
		if (!objects.isEmpty()) {
			for (ZOSObject object : objects) {
				DfsBlockInfo.Builder dfsBlockInfoBuilder = DfsBlockInfo.builder().setBlockId(object.getBlockId());
				DfsBlockInfo dfsBlockInfo = object.getPartitionId() != 0? dfsBlockInfoBuilder.setDirectory(String.valueOf(object.getPartitionId())).build(): dfsBlockInfoBuilder.build();
				if (!blockIdObjectMap.containsKey(dfsBlockInfo)) {
					List<ZOSObject> objectsInBlockId = new ArrayList<>();
					objectsInBlockId.add(object);
					blockIdObjectMap.put(dfsBlockInfo, objectsInBlockId);
				} else {
					blockIdObjectMap.get(dfsBlockInfo).add(object);
				}
			}
		}
		return blockIdObjectMap;
	}

	/**
	 * This is rounded-up division: 0 gives 0, 500 gives 1, and 501 gives 2.
	 */
	private int estimateNumberOfQueries(long numberOfExpiredObjects) {
		int requiredNumberOfQueries = (int) (numberOfExpiredObjects / BATCH_SIZE);
		return numberOfExpiredObjects % BATCH_SIZE == 0 ? requiredNumberOfQueries : requiredNumberOfQueries + 1;
	}

	/**
	 * The directory is deleted recursively. For example, the block id "a:42" with partition "3"
	 * deletes "3/blk_42", and with an empty partition it deletes "blk_42".
	 */
	private void deleteDirectory(DfsBlockInfo dfsBlockInfo) throws StoreException, ZOSException {
		try (DfsStore store = DfsStore.getStore(bucket, dfsBlockInfo.getBlockId())) {
			String partitionId = dfsBlockInfo.getDirectory();
			String blockId = dfsBlockInfo.getBlockId();
			if (partitionId.isEmpty()) {
				store.deleteDirectory(transformBlockId(blockId), true);
			} else {
				//directory naming pattern is <partition_id>/blk_<block_id>
				store.deleteDirectory(partitionId + "/" + transformBlockId(blockId), true);
			}
		}
	}

	/**
	 * Keeps only the text between the first and second colon: "a:42:9" gives "blk_42". An id
	 * without a colon throws ArrayIndexOutOfBoundsException.
	 */
	private String transformBlockId(String blockId) {
		String[] parts = blockId.split(":");
		return "blk_" + parts[1];
	}
}
