/*
 * Removes a bucket's stored files from the object store and deletes their rows from the object,
 * element and container repositories. The constructor fixes the bucket and opens one store client
 * for it, and every other method uses both. purgeObjects handles a list given by the caller: big
 * files are deleted one by one, and normal files are grouped by block and deleted in batches.
 * purgeBucket clears the whole bucket: first every big file from four sources, then each block's
 * directory and rows, then the container tables. The paged loops count the rows first and then
 * fetch the same page again each round, so each delete must remove the rows it was given.
 */
package com.zoho.zos.commons.entity.object;

import com.google.common.collect.Lists;
import com.zoho.zos.commons.dfs.entity.DfsBigFile;
import com.zoho.zos.commons.dfs.entity.DfsFile;
import com.zoho.zos.commons.dfs.params.DfsFileDeleteParams;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ContainerRepository;
import com.zoho.zos.commons.entity.element.ElementRepository;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.ObjectStoreFactory;
import com.zoho.zos.commons.fs.StoreException;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.util.ListBatching;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.exception.ZOSException;

import it.unimi.dsi.fastutil.longs.LongArrayList;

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

public class PurgeObjects
{
	private static final Logger LOG = Logger.getLogger(PurgeObjects.class.getName());
	/**
	 * Resolved once per instance from the registry; all purge paths share these repository
	 * handles.
	 */
	private final ObjectRepository objectRepository = ComponentRegistry.resolve(ObjectRepository.class);
	private final ElementRepository elementRepository = ComponentRegistry.resolve(ElementRepository.class);
	private final ContainerRepository containerRepository = ComponentRegistry.resolve(ContainerRepository.class);
	private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);

	private ZOSBucket bucket;
	/**
	 * Store client for this bucket, created in the constructor and used for every file, directory
	 * and block check.
	 */
	private ObjectStore store;

	/**
	 * Same offset passed on every paged fetch; the loops move forward only because each round
	 * deletes the rows it just fetched.
	 */
	private static final int START = 1;
	/**
	 * Page size for every paged fetch and every big-file batch, and the divisor used by
	 * estimateNumberOfQueries.
	 */
	private static final int BATCH_SIZE = 500;

	/**
	 * Any failure while creating the store client is wrapped in ZOSException, so no instance
	 * exists without a store.
	 */
	public PurgeObjects(ZOSBucket bucket) throws ZOSException
	{
		this.bucket = bucket;
		try
		{
			this.store = ObjectStoreFactory.getStoreClient(bucket.getGuid(), configurationService.getServiceId());
		}
		catch (Exception e)
		{
			throw new ZOSException(e);
		}
	}

	/**
	 * The list passed in is changed: filterBigFiles removes the big files from it, so it must be
	 * mutable, and afterwards it holds only normal files. That removal is why the grouping below
	 * sees only normal files.
	 */
	public void purgeObjects(List<ZOSObject> files) throws ZOSException
	{
		List<ZOSObject> bigFileObjects = filterBigFiles(files);
		LOG.info("Big file present in passed list: " + bigFileObjects.size());
		try
		{
			if(! bigFileObjects.isEmpty())
			{
				// Big files are handled first, and only those whose DFS delete worked lose their
				// rows; a failure in one file is logged and does not stop the rest.
				purgeBigFiles(bigFileObjects, store, false, false);
			}
		}
		catch (Exception e)
		{
			throw new ZOSException(e);
		}

		Map<String, List<ZOSObject>> blockIdObjectMap = groupNormalFilesByBlockId(files);
		for (String blockId : blockIdObjectMap.keySet())
		{
			// Here an unavailable block is skipped entirely, rows included, so its objects stay in
			// the repository.
			if (isBlockUnavailable(blockId))
			{
				LOG.warning( String.format("block [%s] is unavailable. cleanup of this block is being skipped", blockId));
				continue;
			}
			// Batches of 500, the same as BATCH_SIZE; e.g. 1,200 objects in one block give batches
			// of 500, 500 and 200.
			List<List<ZOSObject>> currentBatch = Lists.partition(blockIdObjectMap.get(blockId), 500);
			for (List<ZOSObject> objects : currentBatch)
			{
				// deleteFiles is true because the block directory is not removed on this path, so
				// each file must be deleted by name.
				purgeNormalFiles(blockId, store, objects, true, false);
			}
		}
	}

	/**
	 * Big files are purged before block ids are gathered, because they are removed by their own
	 * DFS path rather than by directory deletion. Block ids come from live objects, trashed
	 * objects, trashed elements and normal elements, and the set drops duplicates.
	 */
	public void purgeBucket() throws Exception
	{
		HashSet<String> blockIds = new HashSet<>();
		try
		{
			List<ZOSObject> bigFileObjects = objectRepository.findBigFileObjectsInBucket(this.bucket);
			List<ZOSObject> bigFileObjectsInTrash = objectRepository.findBigFileObjectsInTrash(this.bucket);
			List<ZOSObject> bigFileElements = elementRepository.findBigFiles(this.bucket);
			List<ZOSObject> bigFilesInElementTrash = elementRepository.findBigFilesInTrash(this.bucket);
			purgeBigFilesInTrashAndBucket(bigFileObjects, bigFileObjectsInTrash, bigFileElements, bigFilesInElementTrash);

			blockIds = objectRepository.findBlockIds(this.bucket);
			blockIds.addAll(objectRepository.findBlockIdsInTrash(this.bucket));
			// Current time is passed as the second argument of this element query.
			blockIds.addAll(elementRepository._findBlocksWithTrashedNormalFiles(this.bucket, System.currentTimeMillis()));
			blockIds.addAll(elementRepository.findBlockIdsForNormalFiles(this.bucket));
		}
		catch (StratusException e)
		{
			throw new ZOSException(e);
		}
		try
		{
			for (String blockId : blockIds)
			{
				// Unlike purgeObjects, an unavailable block only skips directory deletion; its
				// trashed and normal rows are still cleared below.
				if (isBlockUnavailable(blockId))
				{
					LOG.warning(String.format("block [%s] is unavailable. cleanup of this block is being skipped", blockId));
				}
				else
				{
					// Removing the whole block directory deletes the normal files on disk, so
					// purgeNormalFilesInBlock only removes their rows.
					deleteDirectory(blockId);
				}
				clearTrashedObjectsInBlock(this.bucket, blockId);
				clearTrashedElementsInBlock(bucket, blockId);
				purgeNormalFilesInBlock(bucket, blockId);
			}
			// Containers are cleared after all blocks have been processed.
			clearContainersInBucket(bucket);
		}
		catch (Exception e)
		{
			throw new ZOSException(e);
		}
	}

	/**
	 * Element tables are cleared before container tables. Each table is counted once, and that
	 * count sets how many delete rounds run.
	 */
	private void clearContainersInBucket(ZOSBucket bucket) throws ZOSException
	{
		int totalCount = 0;
		try
		{
			// ZOS_ContainerElements Table
			totalCount = elementRepository.countContainer(bucket, "ZOSContainerElements");
			deleteContainer(totalCount, bucket, "ZOSContainerElements", "ZCE_ID");

			// ContainerElements_Trash Table
			totalCount = elementRepository.countContainer(bucket, "ContainerElementsTrash");
			deleteContainer(totalCount, bucket, "ContainerElementsTrash", "ZCE_ID");

			// ZOS_Containers Table
			totalCount = elementRepository.countContainer(bucket, "ZOSContainers");
			LOG.info(String.format("Total of [%d] containers found", totalCount));
			deleteContainer(totalCount, bucket, "ZOSContainers", "CONTAINER_ID");

			// Container_Trash Table
			totalCount = elementRepository.countContainer(bucket, "ContainersTrash");
			deleteContainer(totalCount, bucket, "ContainersTrash", "CONTAINER_ID");
		}
		catch (PersistenceException e)
		{
			throw new ZOSException(e);
		}
	}

	/**
	 * Container tables use one finder and element tables use another that takes the primary key
	 * column. Each round deletes up to BATCH_SIZE ids, for as many rounds as the count estimated
	 * beforehand.
	 */
	private void deleteContainer(int totalCount, ZOSBucket bucket, String tableName, String primaryKey) throws ZOSException
	{
		int estimatedQueries = estimateNumberOfQueries(totalCount);
		List<Long> containerIds = new ArrayList<>();
		try
		{
			while (estimatedQueries > 0)
			{
				if(tableName == "ZOSContainers" || tableName == "ContainersTrash")
				{
					containerIds = containerRepository.findContainerIdsInContainersTable(bucket, tableName, START, BATCH_SIZE);
				}
				else
				{
					containerIds = containerRepository.findContainerIds(bucket, tableName, primaryKey, START, BATCH_SIZE);
				}
				containerRepository.delete(bucket, containerIds, tableName);
				estimatedQueries--;
			}
		}
		catch (PersistenceException e)
		{
			throw new ZOSException(e);
		}
	}

	/**
	 * Counts the trashed objects once, then repeats fetch-and-clear that many rounds; e.g. 1,001
	 * trashed objects give 3 rounds.
	 */
	private void clearTrashedObjectsInBlock(ZOSBucket bucket, String blockId) throws ZOSException
	{
		int totalFilesInTrashForBlock = 0;
		try
		{
			totalFilesInTrashForBlock = objectRepository.countTrashedObjectsInBlock(blockId, bucket);
		}
		catch (PersistenceException e)
		{
			throw new ZOSException(e);
		}
		int estimatedQueries = estimateNumberOfQueries(totalFilesInTrashForBlock);
		while (estimatedQueries > 0)
		{
			try
			{
				List<Long> objectIds = objectRepository.findObjectIdsInTrashForBlock(bucket, blockId, START, BATCH_SIZE);
				objectRepository.clearTrash(bucket, new LongArrayList(objectIds));
				estimatedQueries--;
			}
			catch (PersistenceException e)
			{
				throw new ZOSException(e);
			}
		}
	}

	/**
	 * Same count-then-loop scheme as clearTrashedObjectsInBlock, applied to trashed elements.
	 */
	private void clearTrashedElementsInBlock(ZOSBucket bucket, String blockId) throws ZOSException
	{
		int totalTrashedElementsInBlock = 0;
		try
		{
			totalTrashedElementsInBlock = elementRepository.countTrashedElementsInBlock(blockId, bucket);
			LOG.info("Total trashed elements in block: " + totalTrashedElementsInBlock);
		}
		catch (PersistenceException e)
		{
			throw new ZOSException(e);
		}
		int estimatedQueries = estimateNumberOfQueries(totalTrashedElementsInBlock);
		while (estimatedQueries > 0)
		{
			try
			{
				List<Long> elementIds = elementRepository.findElementIdsInTrashForBlock(bucket, blockId, START, BATCH_SIZE);
				elementRepository.clearTrash(bucket, new LongArrayList(elementIds));
				estimatedQueries--;
			}
			catch (PersistenceException e)
			{
				throw new ZOSException(e);
			}

		}
	}

	/**
	 * Objects are removed before elements; both remove only rows, since the directory was handled
	 * before.
	 */
	private void purgeNormalFilesInBlock(ZOSBucket bucket, String blockId) throws ZOSException
	{
		purgeNormalObjects(bucket, blockId);
		purgeNormalElements(bucket, blockId);
	}

	private void purgeNormalElements(ZOSBucket bucket, String blockId) throws ZOSException
	{
		int totalObjectsInBlock = 0;
		try
		{
			totalObjectsInBlock = elementRepository.countElementsInBlock(blockId);
		}
		catch (Exception e)
		{
			throw new ZOSException(e);
		}
		LOG.info(String.format("Total normal elements found in block [%s] : [%d]", blockId, totalObjectsInBlock));
		int estimatedQueries = estimateNumberOfQueries(totalObjectsInBlock);
		while (estimatedQueries > 0)
		{
			try
			{
				List<ZOSObject> currentBatch = elementRepository.findElementsInBlock(blockId, bucket, START, BATCH_SIZE);
				// deleteFiles is false because the block directory was already removed, and true
				// for elements so the element repository is used.
				purgeNormalFiles(blockId, store, currentBatch, false, true);
				estimatedQueries--;
			}
			catch (PersistenceException e)
			{
				throw new ZOSException(e);
			}
		}
	}

	private void purgeNormalObjects(ZOSBucket bucket, String blockId) throws ZOSException
	{
		int totalObjectsInBlock = 0;
		try
		{
			totalObjectsInBlock = objectRepository.countObjectsInBlock(blockId);
		}
		catch (Exception e)
		{
			throw new ZOSException(e);
		}
		LOG.info(String.format("Total normal objects found in block [%s] : [%d]", blockId, totalObjectsInBlock));
		int estimatedQueries = estimateNumberOfQueries(totalObjectsInBlock);
		while (estimatedQueries > 0)
		{
			try
			{
				List<ZOSObject> currentBatch = objectRepository.findObjectsInBlock(blockId, bucket, START, BATCH_SIZE);
				purgeNormalFiles(blockId, store, currentBatch, false, false);
				estimatedQueries--;
			}
			catch (PersistenceException e)
			{
				throw new ZOSException(e);
			}
		}
	}

	/**
	 * The elements flag chooses the element or object repository. When deleteFiles is true, the
	 * files are removed from the block by their on-disk names before the rows go. A store or
	 * persistence error is wrapped in ZOSException.
	 */
	protected void purgeNormalFiles(String blockId, ObjectStore dfsStore,List<ZOSObject> objects, boolean deleteFiles, boolean elements) throws ZOSException
	{
		//IDs List to Array
		long[] objectIds = objects.stream().map(ZOSObject::getId).collect(Collectors.toList()).stream().mapToLong(l -> l).toArray();

		try
		{
			if (deleteFiles)
			{
				List<String> filePaths = new ArrayList<>();
				for(ZOSObject object : objects)
				{
					filePaths.add(object.getObjectNameOnDisk());
				}
				// If this store call fails, the method throws before any rows are deleted, so the
				// rows stay for a later try.
				dfsStore.deleteInstantly(filePaths, blockId, true);
			}
			if(elements)
			{
				elementRepository.deleteAllElements(bucket, objectIds);
				LOG.info("Deleted normal elements count: " +objectIds.length);
			}
			else
			{
				objectRepository.deleteAllObjects(bucket, objectIds);
				LOG.info("Deleted normal objects count: "+objectIds.length);
			}

		}
		catch(StoreException | PersistenceException e)
		{
			throw new ZOSException(e);
		}

	}

	/**
	 * Batches run with a 1 ms pause between them. The flags choose the target: trash or live, and
	 * element or object repository. Only ids whose DFS delete worked are removed from the
	 * repository.
	 */
	private void purgeBigFiles(List<ZOSObject> files, ObjectStore store, boolean isTrash, boolean isElement) {
		ListBatching.of(files).sleepBetweenBatches(Duration.of(1, ChronoUnit.MILLIS))
				.withBatchSize(BATCH_SIZE)
				.execute(batch -> {
					List<ZOSObject> successfulItems = deleteAllFromDfsAndGetSuccessful(batch, store);
					long[] successfulIds = successfulItems.stream()
							.map(ZOSObject::getId)
							.collect(Collectors.toList())
							.stream()
							.mapToLong(l -> l)
							.toArray();
					try
					{
						if(isTrash)
						{
							if(isElement)
							{
								elementRepository.removeBigFileElementsFromTrash(this.bucket, successfulIds);
							}
							else
							{
								objectRepository.clearTrash(bucket, new LongArrayList(successfulIds));
							}
						}
						else if(isElement)
						{
							elementRepository.deleteAllElements(this.bucket,successfulIds);
						}
						else
						{
							objectRepository.deleteAllObjects(this.bucket, successfulIds);
						}
					}
					catch (PersistenceException e) {
						// The batch lambda cannot throw a checked exception, so persistence errors
						// leave as RuntimeException; purgeObjects catches that and wraps it in
						// ZOSException.
						throw new RuntimeException(e);
					}
					LOG.info("Total big files deleted: "+successfulIds.length);
				});
	}

	/**
	 * Each of the four lists is skipped when null or empty, and each one passes its own trash and
	 * element flags.
	 */
	private void purgeBigFilesInTrashAndBucket(List<ZOSObject> bigFilesInBucket, List<ZOSObject> bigFilesInTrash, List<ZOSObject> bigFileElements, List<ZOSObject> bigFilesInElementTrash) throws Exception
	{
		if(bigFilesInBucket != null && !bigFilesInBucket.isEmpty())
		{
			purgeBigFiles(bigFilesInBucket, store, false, false);
		}
		if(bigFilesInTrash != null && !bigFilesInTrash.isEmpty())
		{
			purgeBigFiles(bigFilesInTrash, store, true, false);
		}
		if(bigFileElements != null && !bigFileElements.isEmpty())
		{
			purgeBigFiles(bigFileElements, store, false, true);
		}
		if(bigFilesInElementTrash != null && !bigFilesInElementTrash.isEmpty())
		{
			purgeBigFiles(bigFilesInElementTrash, store, true, true);
		}
	}

	/**
	 * A ZOSException for one file is logged and that file is left out of the result, so its row is
	 * kept.
	 */
	private List<ZOSObject> deleteAllFromDfsAndGetSuccessful(List<ZOSObject> files, ObjectStore dfsStore) {
		return files.stream()
				.filter(entity -> {
					try {
						deleteFromDfs(entity, dfsStore);
						return true;
					} catch (ZOSException e) {
						LOG.log(Level.WARNING, e,
								() -> String.format("Unable to delete object [%d] from DFS", (entity.getId())));
						return false;
					}
				})
				.collect(Collectors.toList());
	}

	private void deleteFromDfs(ZOSObject entity, ObjectStore dfsStore) throws ZOSException
	{
		// The resource id serves as both file name and directory name; the delete is instant, also
		// removes the DR copy, and targets the entity's own block.
		DfsFile dfsFile = DfsBigFile.builder().withFileName(entity.getResourceId()).withDirectoryName(entity.getResourceId()).build();
		DfsFileDeleteParams deleteParams = DfsFileDeleteParams.builder().withStore(dfsStore)
				.shouldDeleteInstantly(true).shouldDeleteFromDr(true).fromBlockId(entity.getBlockId()).build();
		try
		{
			dfsFile.delete(deleteParams);
		}
		catch (StoreException e)
		{
			throw new ZOSException(e);
		}
	}


	/**
	 * Moves big files out of the given list into a new list through iterator.remove, so the
	 * caller's list is changed in place.
	 */
	private List<ZOSObject> filterBigFiles(List<ZOSObject> objects)
	{
		List<ZOSObject> bigFileObjects = new ArrayList<>();
		Iterator<ZOSObject> iterator = objects.listIterator();
		while (iterator.hasNext())
		{
			ZOSObject object = iterator.next();
			if (object.isBigFile())
			{
				bigFileObjects.add(object);
				iterator.remove();
			}
		}
		return bigFileObjects;
	}

	/**
	 * Keeps the list order inside each block; an empty input gives an empty map.
	 */
	private Map<String, List<ZOSObject>> groupNormalFilesByBlockId(List<ZOSObject> objects)
	{
		Map<String, List<ZOSObject>> blockIdObjectMap = new HashMap<>();
		if(!objects.isEmpty())
		{
			for(ZOSObject object : objects)
			{
				if(!blockIdObjectMap.containsKey(object.getBlockId()))
				{
					List<ZOSObject> objectsInBlockId = new ArrayList<>();
					objectsInBlockId.add(object);
					blockIdObjectMap.put(object.getBlockId(), objectsInBlockId);
				}
				else
				{
					blockIdObjectMap.get(object.getBlockId()).add(object);
				}
			}
		}
		return blockIdObjectMap;
	}

	/**
	 * Estimates the number of queries based on numberOfExpiredObjects.
	 *
	 * @param numberOfExpiredObjects Number of expired objects
	 * @return Number of times query loop has to be executed.
	 */
	private int estimateNumberOfQueries(long numberOfExpiredObjects)
	{
		// Ceiling division: 1,201 gives 2 full pages plus 1 for the remainder, so 3; exactly 500
		// gives 1; 0 gives 0, so no rounds run.
		int requiredNumberOfQueries = (int) (numberOfExpiredObjects / BATCH_SIZE);
		return ((numberOfExpiredObjects % BATCH_SIZE) == 0) ? requiredNumberOfQueries : requiredNumberOfQueries + 1;
	}

	private void deleteDirectory(String blockId) throws ZOSException
	{
		try
		{
			// The directory is removed recursively under the transformed block name.
			this.store.deleteDirectory(transformBlockId(blockId), true);
		}
		catch (StoreException e)
		{
			throw new ZOSException(e);
		}
	}

	private boolean isBlockUnavailable(String blockId)
	{
		try
		{
			// A StoreException is treated as unavailable, so an unreachable block is never written
			// to here.
			return ! store.doesBlockExist(blockId);
		}
		catch (StoreException e)
		{
			LOG.log(Level.WARNING, String.format("Could not determine whether block [%s] is available or not." +
					" This will be treated as if the block is unavailable", blockId), e.getCause());
			return true;
		}
	}

	private String transformBlockId(String blockId)
	{
		// The block id must contain a colon; the part after the first colon gets the prefix, e.g.
		// "a:42" becomes "blk_42". Without a colon, parts[1] throws
		// ArrayIndexOutOfBoundsException.
		String[] parts = blockId.split(":");
		return "blk_"+parts[1];
	}
}
