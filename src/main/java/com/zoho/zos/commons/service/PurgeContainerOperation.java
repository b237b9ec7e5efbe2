/*
 * Purges a container's elements in batches, then deletes the container record and evicts its
 * cached entries. purgeContainer splits the elements into batches of CoreUtil's batch size. When
 * all container versions go, each batch is split into big and normal files: big files are deleted
 * from DFS and only the successful ones are removed from the repository, while normal files are
 * grouped by block so that one DfsStore serves each block. Otherwise the inherited purgeElements
 * handles each batch. Element rows are deleted only after their mappings, and the container record
 * only after every batch.
 */
package com.zoho.zos.commons.service;

import com.google.common.collect.Lists;
import com.zoho.conf.Configuration;
import com.zoho.zos.commons.DfsBlockInfo;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.PurgeElementFailureException;
import com.zoho.zos.commons.fs.StoreException;
import com.zoho.zos.commons.fs.support.DfsStore;
import com.zoho.zos.commons.util.ListBatching;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.CoreUtil;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class PurgeContainerOperation extends PurgeElementOperation
{
	private static final Logger LOG = Logger.getLogger(PurgeContainerOperation.class.getName());
	private final ZOSBucket bucket;
	/**
	 * Upper bound on rows passed to each deleteMappings call, read once per instance from
	 * "expiry.lookup.rows" with a default of 10000.
	 */
	private final int takeRowsPerQuery;
	private static final String NON_VERSIONED_CONTAINER_CACHE_KEY = "%s/%s";
	private static final String VERSIONED_CONTAINER_CACHE_KEY = "%s/%s/%s";
	private static final String WILDCARD_CONTAINER_CACHE_KEY = "%s/%s/*";

	private final ContainerService containerService = ComponentRegistry.resolve(ContainerService.class);
	private final ElementService elementService = ComponentRegistry.resolve(ElementService.class);

	public PurgeContainerOperation(ZOSBucket bkt, ZOSContainer ctr)
	{
		super(ctr);
		this.bucket = bkt;
		takeRowsPerQuery = Configuration.getInteger("expiry.lookup.rows", 10000);
	}

	public void purgeContainer(List<ZOSElement> elementVos, boolean purgeAllContainerVersions) throws ZOSException
	{
		try
		{
			// An empty list yields no batches, but the container is still deleted and evicted
			// below.
			List<List<ZOSElement>> partitionedElementsList = Lists.partition(elementVos, CoreUtil.getBatchSize());

			if (purgeAllContainerVersions)
			{
				// All container versions to be deleted
				for (List<ZOSElement> currentBatch : partitionedElementsList)
				{
					// Both lists are purged before the whole batch is evicted from the element
					// cache, so a failure in either path leaves that batch's cache entries in
					// place.
					List<ZOSElement> bigFiles = currentBatch.stream().filter(ZOSElement::isBigFile).collect(Collectors.toList());
					List<ZOSElement> smallFiles = currentBatch.stream().filter(file -> !file.isBigFile()).collect(Collectors.toList());

					purgeBigFilesInContainer(bigFiles);
					purgeNormalFilesInContainer(smallFiles);
					elementService.evictElementsCacheFromAllVersion(container, currentBatch);
				}
			}
			else
			{
				// Particular container version to be deleted

				for (List<ZOSElement> currentBatch : partitionedElementsList)
				{
					purgeElements(currentBatch, false);
					elementService.evictElementsCacheInSpecificVersion(container, currentBatch);
				}
			}
			// Runs only after every batch succeeded; any exception above leaves the container
			// record undeleted.
			containerRepository.deleteContainer(container, purgeAllContainerVersions);

			boolean isVersionedBucket = bucket.isVersioned();
			if (!isVersionedBucket)
			{
				containerService.evictContainerCache(String.format(NON_VERSIONED_CONTAINER_CACHE_KEY, container.getBucketName(), container.getContainerName()));
			}

			else if (purgeAllContainerVersions)
			{
				containerService.evictCacheByPattern(String.format(WILDCARD_CONTAINER_CACHE_KEY, container.getBucketName(), container.getContainerName()));
			}
			else
			{
				containerService.evictContainerCache(String.format(VERSIONED_CONTAINER_CACHE_KEY, container.getBucketName(), container.getContainerName(), container.getVersionId()));
			}
		}
		catch (PersistenceException | ZOSException e)
		{
			// Both exception types are rewrapped, so a caught ZOSException reaches callers nested
			// inside a new one.
			throw new ZOSException(e);
		}
	}

	private void purgeBigFilesInContainer(List<ZOSElement> files) throws ZOSException
	{
		try
		{
			ListBatching.of(files).sleepBetweenBatches(Duration.of(10, ChronoUnit.MILLIS))
					.withBatchSize(CoreUtil.getBatchSize())
					.execute(batch ->
					{
						try
						{
							// Only elements whose DFS deletion succeeded have their rows and
							// mappings removed; the rest keep their records.
							List<ZOSElement> elements = deleteAllFromDfsAndGetSuccessful(batch);
							long[] successfulIds = elements.stream().mapToLong(ZOSElement::getElementId).toArray();

							removeElementAndMappings(successfulIds);
						}
						catch (PersistenceException e)
						{
							// Wrapping lets the persistence failure leave the batch lambda and
							// stop ListBatching from running the remaining batches.
							throw new PurgeElementFailureException("Error while purging big elements", e);
						}
					});
		}
		catch (PurgeElementFailureException e)
		{
			// A ZOSException cause is rewrapped as ZOSException; any other cause propagates as the
			// original PurgeElementFailureException.
			if (e.getCause() instanceof ZOSException)
			{
				throw new ZOSException(e);
			}
			throw e;
		}
	}

	private void purgeNormalFilesInContainer(List<ZOSElement> files) throws ZOSException
	{
		// Grouping by block means each block opens one store, and try-with-resources closes it
		// after all of that block's batches, even when one fails.
		Map<DfsBlockInfo, List<ZOSElement>> blockIdObjectMap = groupNormalFilesByBlockId(files);

		for (DfsBlockInfo blockInfo : blockIdObjectMap.keySet())
		{
			try (DfsStore dfsStore = DfsStore.getStore(bucket, blockInfo.getBlockId()))
			{
				ListBatching.of(blockIdObjectMap.get(blockInfo))
						.sleepBetweenBatches(Duration.of(10, ChronoUnit.MILLIS))
						.withBatchSize(CoreUtil.getBatchSize())
						.execute(batch ->
						{
							try
							{
								// The ids of the whole batch are removed from the repository, so
								// this relies on deleteNormalElementsFromDFS throwing rather than
								// skipping elements.
								long[] elementIds = batch.stream().mapToLong(ZOSElement::getElementId).toArray();

								try
								{
									deleteNormalElementsFromDFS(batch, dfsStore, blockInfo.getBlockId());
									removeElementAndMappings(elementIds);
								}
								catch (StoreException | PersistenceException e)
								{
									wrapAndThrowException(blockInfo, e);
								}
							}
							catch (ZOSException e)
							{
								// The cause is unwrapped one level and tagged
								// PURGE_NORMAL_FILE_EXCEPTION, so the ZOSException layer from
								// wrapAndThrowException is dropped.
								throw new PurgeElementFailureException("Error while purging elements", e.getCause(),
										PurgeElementFailureException.ErrorType.PURGE_NORMAL_FILE_EXCEPTION);
							}
						});
			}
			catch (PurgeElementFailureException e)
			{
				// The first failing block aborts the loop, so blocks later in map order are left
				// unpurged.
				throw new ZOSException(e);
			}
		}
	}

	/**
	 * Each deleteMappings call uses the same ids with the takeRowsPerQuery limit, repeated the
	 * counted number of times; for example 25000 mappings at 10000 give three calls. Element rows
	 * are deleted last, after their mappings.
	 */
	private void removeElementAndMappings(long elementIds[]) throws PersistenceException
	{
		// Mappings are deleted in chunks of takeRowsPerQuery rows
		int countOfTotalMappings = elementRepository.countMappings(container, elementIds);
		int totalQueries = estimateNumberOfQueries(countOfTotalMappings);

		for (; totalQueries > 0; totalQueries--)
		{
			elementRepository.deleteMappings(container, elementIds, takeRowsPerQuery);
		}
		elementRepository.deleteAllElements(this.bucket, elementIds);
	}

	private int estimateNumberOfQueries(long numberOfElements)
	{
		int requiredNumberOfQueries = (int) (numberOfElements / takeRowsPerQuery);
		// Rounds the quotient up: 20000 rows at 10000 give 2 queries, 20001 give 3, and 0 gives 0,
		// so deleteMappings is then never called.
		return numberOfElements % takeRowsPerQuery == 0L ? requiredNumberOfQueries : requiredNumberOfQueries + 1;
	}
}
