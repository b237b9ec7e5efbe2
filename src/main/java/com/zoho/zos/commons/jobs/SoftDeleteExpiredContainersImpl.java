/*
 * Moves TTL-expired containers and elements to trash, bucket by bucket, when the
 * enable.ttl.expiration.job setting is exactly "true". doTrashContainers checks that flag, then
 * trashExpired lists the buckets and, for each one, hands expired containers to
 * RemoveExpiredContainers before running the element passes; these subclasses reuse the shared
 * helpers here. The element path runs removeExpiredElements, which queries in bounded rounds,
 * drops ids it has already seen and passes the rest to removeElements. removeElements trashes the
 * elements in sub-batches, evicts their Redis keys and pauses. A failure in one bucket is logged
 * and the next bucket still runs.
 */
package com.zoho.zos.commons.jobs;

import com.google.common.collect.Lists;
import com.zoho.conf.Configuration;
import com.zoho.zos.cache.RedisCacheHelper;
import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ContainerRepository;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ElementRepository;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ContainerElementTxnWrapper;
import com.zoho.zos.commons.service.ContainerService;
import com.zoho.zos.commons.service.ElementService;
import com.zoho.zos.commons.service.ElementTxnWrapper;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class SoftDeleteExpiredContainersImpl {

    private static final Logger LOG = Logger.getLogger(SoftDeleteExpiredContainersImpl.class.getName());
    protected final BucketRepository bucketRepository = ComponentRegistry.resolve(BucketRepository.class);
    protected final ContainerRepository containerRepository = ComponentRegistry.resolve(ContainerRepository.class);
    protected final ElementRepository elementRepository = ComponentRegistry.resolve(ElementRepository.class);
    protected final ContainerElementTxnWrapper txnWrapper = ComponentRegistry.resolve(ContainerElementTxnWrapper.class);
    protected final ContainerService containerService = ComponentRegistry.resolve(ContainerService.class);
    protected final ElementService elementService = ComponentRegistry.resolve(ElementService.class);
    protected final RedisCacheHelper redisCacheHelper = ComponentRegistry.resolve(RedisCacheHelper.class);
    protected final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
    /**
     * Row limit of each expired-element lookup, from expiry.lookup.rows with 10000 as default; it
     * also divides the expected count in estimateNumberOfQueries.
     */
    protected final int takeRowsPerQuery = Configuration.getInteger("expiry.lookup.rows", 10000);
    /**
     * Number of elements trashed per transaction call in removeElements.
     */
    protected final int trashBatchSize = Configuration.getInteger("trash.batch.size", 1000);
    /**
     * Milliseconds paused after each lookup round; a tenth of it, 10 ms by default, is paused
     * after each trashed sub-batch.
     */
    protected final int pauseDuration = Configuration.getInteger("trash.batch.pause", 100);
    /**
     * Captured when an instance is built, so each subclass instance created inside the bucket loop
     * carries its own, slightly later, moment.
     */
    protected final ZonedDateTime today = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
    private static final String PREFIX_CONTAINER_CACHE_KEY = "%s/%s/*";

    public void doTrashContainers() throws Exception {
        if (!isSoftDeletionOfExpiredFilesEnabled()) {
            LOG.info("Soft deletion of TTL expired files has been disabled");
            return;
        }

        trashExpired();
    }

    /**
     * The cutoff is fixed once from today, so every bucket in this run is compared against the
     * same epoch second.
     */
    private void trashExpired() throws ScheduledJobException {
        long before = today.toEpochSecond();
        LOG.info(String.format("Configured TTL would be compared against %d (current epoch second)", before));
        List<ZOSBucket> buckets = findAvailableBuckets();

        if (buckets == null || buckets.isEmpty()) {
            LOG.info("no bucket found in current schema");
            return;
        }

        LOG.info(String.format("total buckets %d", buckets.size()));

        for (ZOSBucket bucket : buckets) {
            // Failures at bucket level are logged and don't propagate further.
            try {
                LOG.info(String.format("current bucket: [%s]", bucket.getName()));
                List<ZOSContainer> containers = findExpiredContainers(bucket, before);
                // With no expired containers, the element passes still run for the bucket.
                if (containers != null && !containers.isEmpty()) {
                    new RemoveExpiredContainers(bucket, containers).removeExpiredContainers();
                } else {
                    LOG.info(String.format("No expired containers found in [%s]", bucket.getName()));
                }
                new RemoveExpiredElements(bucket).removeExpiredElements();
                new LegacyRemoveExpiredElements(bucket).removeExpiredElements();
            } catch (ScheduledJobException e) {
                LOG.log(Level.SEVERE, String.format("Soft delete task for bucket %s failed because: %s",
                        bucket.getName(),
                        e.getMessage()),
                        e);
            }
        }
    }

    /**
     * Find available buckets in the current schema.
     *
     * @return
     */
    private List<ZOSBucket> findAvailableBuckets() throws ScheduledJobException {
        try {
            return bucketRepository._findAllForScheduler();
        } catch (PersistenceException e) {
            throw new ScheduledJobException("Unable to query available buckets from current schema", e);
        }
    }

    /**
     * Find expired containers from current bucket
     *
     * @param bucket
     * @param before
     * @return
     * @throws ScheduledJobException
     */
    private List<ZOSContainer> findExpiredContainers(ZOSBucket bucket, long before) throws ScheduledJobException {
        try {
            return containerRepository._findExpired(bucket, before);
        } catch (Exception e) {
            throw new ScheduledJobException("Unable to query expired containers", e);
        }
    }

    protected int estimateNumberOfQueries(long numberOfElements) {
        // Ceiling division: 25000 elements at 10000 rows per query give 2 with a remainder, so 3;
        // zero elements give 0 queries.
        int requiredNumberOfQueries = (int) (numberOfElements / takeRowsPerQuery);
        return (numberOfElements % takeRowsPerQuery == 0) ? requiredNumberOfQueries : requiredNumberOfQueries + 1;
    }

    protected List<ZOSContainerElement> findNextBatchOfExpiredElements(ZOSBucket bucket, ZOSContainer container) throws ScheduledJobException {
        try {
            // Lookup without a cutoff, limited to takeRowsPerQuery rows; used when
            // removeExpiredElements gets an empty marker.
            return elementRepository._findExpired(bucket, container, takeRowsPerQuery);
        } catch (Exception e) {
            throw new ScheduledJobException("Unable to query elements", e);
        }
    }

    private List<ZOSContainerElement> findNextBatchOfExpiredElements(ZOSBucket bucket, ZOSContainer container, long expiredAsOf) throws ScheduledJobException {
        try {
            // Lookup bounded by the given expiry cutoff as well as by the row limit.
            return elementRepository.findExpiredContainerElements(bucket, container, expiredAsOf, takeRowsPerQuery);
        } catch (Exception e) {
            throw new ScheduledJobException("Unable to query elements", e);
        }
    }

    protected int removeElements(ZOSBucket bucket, ZOSContainer container, List<ZOSContainerElement> removableElements,
                                 int subBatchSize, ZonedDateTime removalTime, boolean removeElementsFromAllVersions) throws ScheduledJobException {
        int totalRemoved = 0;
        // Guava partition yields consecutive views of subBatchSize elements, the last one shorter;
        // 2500 elements at 1000 give 1000, 1000 and 500.
        List<List<ZOSContainerElement>> batches = Lists.partition(removableElements, subBatchSize);
        LOG.info(String.format("total batches %d", batches.size()));
        for (List<ZOSContainerElement> currentBatch : batches) {
            // removeCurrentBatch either returns true or throws, so every batch that does not throw
            // adds its full size, and a throw stops the remaining batches.
            if (removeCurrentBatch(bucket, container, currentBatch, removalTime, removeElementsFromAllVersions))
                totalRemoved = totalRemoved + currentBatch.size();

            // Remove any redis cache.
            removeAnyRedisCache(currentBatch);
            // Pause for a while to free up the resources
            dozeOff(pauseDuration / 10);
        }
        return totalRemoved;
    }

    protected boolean removeCurrentBatch(ZOSBucket bucket, ZOSContainer container, List<ZOSContainerElement> currentBatch,
                                         ZonedDateTime removalTime, boolean removeElementsFromAllVersions) throws ScheduledJobException {
        try {
            // Uses a bean looked up by name for each batch, shadowing the txnWrapper field of
            // another type.
            ElementTxnWrapper txnWrapper = (ElementTxnWrapper) BeanManager.lookup("ElementTxnWrapper");
            // null fills the fourth argument, and the removal time is sent in epoch milliseconds.
            txnWrapper.trashExpired(bucket, container, currentBatch, null, removalTime.toInstant().toEpochMilli(), removeElementsFromAllVersions);
        } catch (Exception e) {
            throw new ScheduledJobException("Unable to remove expired element", e);
        }
        return true;
    }



    /**
     * referenceIds is shared state across calls. An empty list takes every id of this batch, and
     * the batch is returned as is. Otherwise ids already listed are dropped and new ones appended,
     * so with [1, 2] and input ids [2, 3] only element 3 is returned and the list becomes [1, 2,
     * 3].
     */
    List<ZOSContainerElement> filterDuplicatesByIds(List<ZOSContainerElement> expiredElements, List<Long> referenceIds) {
        if (referenceIds.size() == 0) {
            referenceIds.addAll(
                    expiredElements.stream().map(ZOSContainerElement::getZceId).collect(Collectors.toList()));
            return expiredElements;
        }
        List<ZOSContainerElement> currentElements = new ArrayList<>();
        for (ZOSContainerElement element : expiredElements) {
            if (referenceIds.contains(element.getZceId()))
                continue;
            referenceIds.add(element.getZceId());
            currentElements.add(element);
        }
        return currentElements;
    }

    protected void deleteContainers(ZOSBucket bucket, List<ZOSContainer> containers) throws ScheduledJobException {
        try {
            // All ids go to one removeContainer call before any cache eviction; if that call
            // throws, no cache is evicted.
            long[] expiredContainerIds = containers.stream().mapToLong(ZOSContainer::getContainerId).toArray();
            containerService.removeContainer(bucket, expiredContainerIds);
            for (ZOSContainer container : containers) {
                // Evicts every cached key under bucket/container/ for each removed container.
                containerService.evictCacheByPattern(String.format(PREFIX_CONTAINER_CACHE_KEY, container.getBucketName(), container.getContainerName()));
            }
            LOG.info(String.format("a total of [%d] containers moved to trash", expiredContainerIds.length));
        } catch (Exception e) {
            throw new ScheduledJobException("Unable to delete expired containers", e);
        }
    }

    protected void dozeOff(int millis) {
        try {
            // An interrupt only logs a warning; the caller continues without the full pause.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            LOG.warning(String.format("unable to pause for %d ms", millis));
        }
    }

    protected void removeExpiredElements(ZOSBucket bucket,
                                         ZOSContainer container,
                                         List<Long> referenceIds,
                                         boolean removeElementsFromAllVersions,
                                         ZonedDateTime today,
                                         int expiredCount,
                                         Optional<Long> expiryMarker) throws ScheduledJobException {
        // The lookups take no offset argument, so a round may return rows already handled;
        // filterDuplicatesByIds drops those, and this count caps the rounds, so 25000 expected
        // elements allow at most 3.
        int totalQueries = estimateNumberOfQueries(expiredCount);
        long removedCount = 0;
        while (totalQueries > 0) {
            List<ZOSContainerElement> expiredElements;
            if (expiryMarker.isPresent()) {
                expiredElements = findNextBatchOfExpiredElements(bucket, container, expiryMarker.get());
            } else {
                expiredElements = findNextBatchOfExpiredElements(bucket, container);
            }

            // An empty lookup ends the loop early even if rounds remain.
            if (expiredElements.size() == 0) break;
            List<ZOSContainerElement> usableElements = filterDuplicatesByIds(expiredElements, referenceIds);
            removedCount = removedCount + removeElements(bucket,
                    container,
                    usableElements,
                    trashBatchSize,
                    today,
                    removeElementsFromAllVersions);
            totalQueries--;
            // Full pauseDuration after each round, in addition to the shorter pauses between
            // sub-batches.
            dozeOff(pauseDuration);
        }
    }

    private boolean isSoftDeletionOfExpiredFilesEnabled() {
        // Case-sensitive match on the exact string true; a missing setting defaults to false.
        return "true".equals(Configuration.getString("enable.ttl.expiration.job", "false"));
    }

    protected boolean shouldRemoveAllVersions(ZOSBucket bucket, ZOSContainer container) throws StratusException {
        // Unversioned buckets always remove from all versions; versioned ones do so only when the
        // container has exactly one version.
        if (!bucket.isVersioned()) return true;

        return containerService.getContainerVersionCount(container) == 1;
    }

    private void removeAnyRedisCache(List<ZOSContainerElement> currentBatch) {

        // When Redis caching is disabled, the batch's keys are left alone and only a log line is
        // written.
        if (!configurationService.isRedisCachingEnabled()) {
            LOG.info("Redis Cache Disabled");
            return;
        }

        // Keys take the form bucketId/containerName/containerId/elementName, for example
        // 7/logs/42/a.txt.
        List<String> removableKeys = currentBatch.stream()
                .map(o -> createCacheKey(o.getBucketId(), o.getContainerName(), o.getContainerId(), o.getElementName()))
                .collect(Collectors.toList());

        // Evicted in groups of 100 keys per call.
        List<List<String>> segmentedKeys = Lists.partition(removableKeys, 100);
        for (List<String> currentSegment : segmentedKeys) {
            RedisCacheHelper.evictElementCache(currentSegment, TimeUnit.SECONDS, 100L);

            LOG.info(String.format("redis caches evicted for {%s}", String.join(",", currentSegment)));
        }

    }

    private String createCacheKey(long bucketId, String containerName, long containerId, String elementName) {
        return String.valueOf(bucketId) + "/" + containerName + "/" + containerId + "/" + elementName;
    }
}
