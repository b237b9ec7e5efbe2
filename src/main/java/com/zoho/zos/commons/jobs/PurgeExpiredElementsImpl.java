/*
 * Purges trashed data older than a retention window. doPurgeElements sets the cutoff to now minus
 * the configured retention days, then takes each bucket from the scheduler lookup through three
 * passes in order: ClearTrashOperation for elements, paged and sub-batched deletion of expired
 * container-element rows through ElementTxnWrapper, and purging of deleted containers that no
 * trashed count still names. After the bucket loop it deletes marked buckets that no trashed
 * container or object count names. Page size, sub-batch size and pause length are read from
 * Configuration when an instance is built, defaulting to 10000, 1000 and 100. A bucket whose
 * passes raise ScheduledJobException is logged and skipped; any other failure that escapes the
 * loop becomes a ScheduledJobException and skips bucket deletion.
 */
package com.zoho.zos.commons.jobs;

import com.zoho.conf.Configuration;
import com.zoho.stratus.util.Lists;
import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ContainerRepository;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ClearTrashOperation;
import com.zoho.zos.commons.entity.element.ElementRepository;
import com.zoho.zos.commons.entity.element.PurgeElementOperation;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.entity.object.ObjectRepository;
import com.zoho.zos.commons.exceptions.ObjectOperationFailureException;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ElementTxnWrapper;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class PurgeExpiredElementsImpl {

    private static final Logger LOG = Logger.getLogger(PurgeExpiredElementsImpl.class.getName());
    /**
     * Repositories are resolved from ComponentRegistry once per instance, at construction, not on
     * each run.
     */
    private final BucketRepository bucketRepository = ComponentRegistry.resolve(BucketRepository.class);
    private final ObjectRepository objectRepository = ComponentRegistry.resolve(ObjectRepository.class);
    private final ElementRepository elementRepository = ComponentRegistry.resolve(ElementRepository.class);
    private final ContainerRepository containerRepository = ComponentRegistry.resolve(ContainerRepository.class);

    /**
     * Page size for expired-row lookups and the divisor in estimateNumberOfQueries; a configured 0
     * would make that division throw ArithmeticException.
     */
    private final int takeRowsPerQuery = Configuration.getInteger("expiry.lookup.rows", 10000);
    /**
     * Size of each sub-batch that removeContainerElements deletes in one ElementTxnWrapper call.
     */
    private final int trashBatchSize = Configuration.getInteger("trash.batch.size", 1000);
    /**
     * Pause in milliseconds after each container-element page and after a failed bucket;
     * sub-batches wait a tenth of it.
     */
    private final int pauseDuration = Configuration.getInteger("trash.batch.pause", 100);
    private static final int DEFAULT_RETENTION_PERIOD = 30;

    public void doPurgeElements() throws Exception {
        ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
        // Retention days come from ConfigurationService, which is handed 30 as the fallback.
        int retentionDays = configurationService.getFilesRetentionPeriod(DEFAULT_RETENTION_PERIOD);
        // With 30 days, a run at noon gives a cutoff of noon thirty calendar days earlier in the
        // system zone; its epoch-millis value is passed as the cutoff to every per-bucket pass.
        ZonedDateTime deleteBefore = ZonedDateTime.now(ZoneId.systemDefault()).minusDays(retentionDays);
        long beforeEpochMillis = deleteBefore.toInstant().toEpochMilli();
        configurationService.getServiceId();
        List<ZOSBucket> currentSchemaBuckets;
        try {
            // get the list of buckets in the current schema
            currentSchemaBuckets = findAvailableBuckets();
            // Returning here on a null or empty list also skips purgeDeletedBuckets.
            if (currentSchemaBuckets == null || currentSchemaBuckets.isEmpty()) {
                LOG.info("no bucket found in current schema");
                return;
            }
            // loop through the retrieved buckets
            for (ZOSBucket bucket: currentSchemaBuckets) {
                LOG.info(String.format("current bucket: [%s]", bucket.getName()));
                // Order matters: a container is purged only when no trashed element or
                // container-element count names it, so those two passes run first to clear such
                // rows.
                try {
                    // purge all elements in the given bucket
                    purgeDeletedElements(bucket, beforeEpochMillis);
                    // purge all containerElements in the given bucket
                    purgeDeletedContainerElements(bucket, beforeEpochMillis);
                    // purge empty containers in the given bucket
                    purgeDeletedContainers(bucket, beforeEpochMillis);
                    LOG.info(String.format("current bucket cleanup completed: [%s]", bucket.getName()));
                }
                catch (ScheduledJobException exception) {
                    LOG.info(String.format("current bucket elements cleanup failed : [%s]", bucket.getName()));
                    dozeOff(pauseDuration);
                    // continue purging the following buckets
                }
            }
        }
        catch (Exception e) {
            // This also re-wraps a ScheduledJobException from findAvailableBuckets, and any
            // runtime failure from a bucket, under this one message.
            throw new ScheduledJobException("unable to retrieve buckets from current schema", e);
        }

        // After deleting deleted elements and containers for the buckets
        // delete the buckets that were marked deleted
        purgeDeletedBuckets();

    }

    private void purgeDeletedContainerElements(ZOSBucket bucket, long beforeEpochMillis) throws ScheduledJobException {
        // Ids of container-element rows already handled in this bucket, shared across pages so
        // that a row returned again is not deleted twice.
        List<Long> referenceIds = new ArrayList<>();
        LOG.info(String.format("Purge ContainerElements in %s", bucket.getName()));
        long expiredCount = findNumberOfContainerElements(bucket, beforeEpochMillis);
        if (expiredCount == 0) {
            LOG.info(String.format("No container elements found in [%s]", bucket.getName()));
            return;
        }
        // Rounds are the expired count divided by the page size, rounded up; e.g. 25000 rows at
        // 10000 per page give 3 rounds.
        int totalQueries = this.estimateNumberOfQueries(expiredCount);
        long removedCount = 0;
        // The round count is fixed from the first count; an empty page ends the loop early.
        while (totalQueries > 0) {
            List<ZOSContainerElement> expiredContainerElements =
                findNextBatchOfExpiredContainerElements(bucket, beforeEpochMillis);
            if (expiredContainerElements.size() == 0) {
                break;
            }
            List<ZOSContainerElement> usableElements =
                filterDuplicatesByIds(expiredContainerElements, referenceIds);
            // removeContainerElements either counts every row it was given or throws, so
            // removedCount grows by whole filtered pages only.
            removedCount += removeContainerElements(bucket, usableElements, trashBatchSize);
            totalQueries--;
            dozeOff(pauseDuration);
        }
        LOG.info(String.format("a total of [%d] container elements moved to trash", removedCount));
    }

    private void purgeDeletedElements(ZOSBucket bucket, long beforeEpochMillis) throws ScheduledJobException {
        LOG.info(String.format("Purge Elements in %s", bucket.getName()));
        PurgeElementOperation operation = new ClearTrashOperation(bucket, beforeEpochMillis);
        // ObjectOperationFailureException becomes a ScheduledJobException, which skips this
        // bucket's remaining passes. Any other exception is only logged at WARNING, and the
        // container-element and container passes still run.
        try {
            operation.doExecute();
            LOG.info(String.format("Purge Elements completed in %s", bucket.getName()));
        }
        catch (ObjectOperationFailureException e) {
            throw new ScheduledJobException("cleanup failed at bucket "+bucket.getName(), e);
        }
        catch(Exception e) {
            LOG.log(Level.WARNING, String.format("unable to complete trash purging for %s", bucket.getName()), e);
        }
    }

    private void purgeDeletedContainers(ZOSBucket bucket, long beforeEpochMillis) throws ScheduledJobException {
        LOG.info(String.format("Purge Containers in %s", bucket.getName()));
        List<ZOSContainer> deletedContainers = getDeletedContainers(bucket, beforeEpochMillis);
        // The per-container counts are queried only when at least one deleted container exists for
        // this cutoff.
        if (!deletedContainers.isEmpty()) {
            // Trashed-element counts are keyed by container name and container-element counts by
            // container id; filterNonEmptyContainers looks each up with the matching key.
            Map<String, Long> deletedElementsCount = getDeletedElementsCountByContainer(bucket);
            Map<Long, Long> deletedContainerElementsCount = getDeletedContainerElementsCountByContainer(bucket);
            List<ZOSContainer> emptyContainers =
                filterNonEmptyContainers(deletedContainers, deletedElementsCount, deletedContainerElementsCount);
            if (!emptyContainers.isEmpty()) {
                LOG.info(String.format("[%d] empty, deleted containers found for bucket [%s]", emptyContainers.size(),
                    bucket.getName()));
                removeEmptyContainers(emptyContainers, bucket);
            }
            // Logged even when every deleted container was kept, reporting 0.
            LOG.info(String.format("%d containers have been deleted", emptyContainers.size()));
        }
        LOG.info(String.format("Purge Containers done in %s", bucket.getName()));
    }

    /**
     * Deletes buckets that have been marked deleted.
     * Buckets that still have deleted containers or trashed objects are skipped.
     */
    private void purgeDeletedBuckets() throws ScheduledJobException {
        // Deleted buckets are queried without the retention cutoff, and neither count query takes
        // a bucket. Container counts are keyed by bucket id and object counts by bucket name.
        List<ZOSBucket> deletedBuckets = getDeletedBuckets();
        if (!deletedBuckets.isEmpty()) {
            Map<Long, Long> deletedContainersCountByBucket = getDeletedContainersCountByBucket();
            Map<String, Long> deletedObjectsCountByBucket = getDeletedObjectsCountByBucket();
            List<ZOSBucket> emptyBuckets = filterNonEmptyBuckets(deletedBuckets, deletedContainersCountByBucket,
                deletedObjectsCountByBucket);
            if (!emptyBuckets.isEmpty()) {
                LOG.info(String.format("[%d] empty, deleted buckets found", emptyBuckets.size()));
                removeEmptyBuckets(emptyBuckets);
            }
            LOG.info(String.format("%d buckets have been deleted", emptyBuckets.size()));
        }
    }

    private int removeContainerElements(ZOSBucket bucket, List<ZOSContainerElement> removableContainerElements,
        int subBatchSize) throws ScheduledJobException {
        int totalRemoved = 0;
        List<List<ZOSContainerElement>> batches = Lists.partition(removableContainerElements, subBatchSize);
        LOG.info(String.format("total batches %d", batches.size()));
        // Each sub-batch is deleted in its own wrapper call, so a failure throws after earlier
        // sub-batches are already removed.
        for (List<ZOSContainerElement> currentBatch : batches) {
            if (this.removeCurrentBatch(bucket, currentBatch)) {
                totalRemoved += currentBatch.size();
            }
            // Integer division: a pause of 100 gives 10 ms, and any pause under 10 gives 0.
            dozeOff(pauseDuration/10);
        }
        return totalRemoved;
    }

    private boolean removeCurrentBatch(ZOSBucket bucket, List<ZOSContainerElement> currentBatch)
        throws ScheduledJobException {
        // The wrapper bean is looked up for every sub-batch. A lookup, cast or delete failure
        // surfaces as ScheduledJobException, so this method returns true or throws and never
        // returns false.
        try {
            ElementTxnWrapper txnWrapper =
                (ElementTxnWrapper) BeanManager.lookup("ElementTxnWrapper");
            txnWrapper.deleteExpiredContainerElements(bucket, currentBatch, null);
            return true;
        }
        catch (Exception e) {
            throw new ScheduledJobException("Unable to remove expired elements", e);
        }
    }

    private List<ZOSContainerElement> findNextBatchOfExpiredContainerElements(ZOSBucket bucket, long beforeEpochMillis)
        throws ScheduledJobException {
        try {
            // Each call asks for up to takeRowsPerQuery rows at the same cutoff with no position
            // argument, so the caller filters out ids it has already seen.
            return this.elementRepository._findExpiredContainerElements(bucket, beforeEpochMillis, takeRowsPerQuery);
        }
        catch (Exception e) {
            throw new ScheduledJobException("Unable to query elements", e);
        }
    }

    private long findNumberOfContainerElements(ZOSBucket bucket, long beforeEpochMillis) throws ScheduledJobException {
        try {
            return this.elementRepository._countExpiredContainerElements(bucket, beforeEpochMillis);
        }
        catch (PersistenceException e) {
            throw new ScheduledJobException("Unable to query number of container elements from bucket", e);
        }
    }

    /**
     * On the first page the list is returned unfiltered, even of repeats within it, and all its
     * ids are recorded. On later pages, rows whose id is already recorded are dropped and new ids
     * are recorded. Example: a first page with ids 1,2,3 and then a page with 3,4 returns only the
     * row with id 4 and leaves 1,2,3,4 recorded. List.contains scans linearly, so each check costs
     * in proportion to the ids seen so far.
     */
    List<ZOSContainerElement> filterDuplicatesByIds(List<ZOSContainerElement> expiredConatinerElements,
        List<Long> referenceIds) {
        if (referenceIds.size() == 0) {
            referenceIds.addAll(expiredConatinerElements.stream().map(ZOSContainerElement::getZceId).collect(Collectors.toList()));
            return expiredConatinerElements;
        }
        List<ZOSContainerElement> currentElements = new ArrayList<>();
        for (ZOSContainerElement element: expiredConatinerElements) {
            if (referenceIds.contains(element.getZceId())) {
                continue;
            }
            referenceIds.add(element.getZceId());
            currentElements.add(element);
        }
        return currentElements;
    }

    private int estimateNumberOfQueries(long numberOfElements) {
        // Ceiling division: 20000 rows give 2 queries, 20001 give 3 and 0 gives 0; the long
        // quotient is cast to int.
        int requiredNumberOfQueries = (int) (numberOfElements / takeRowsPerQuery);
        return numberOfElements % takeRowsPerQuery == 0 ? requiredNumberOfQueries : requiredNumberOfQueries + 1;
    }

    private List<ZOSContainer> getDeletedContainers(ZOSBucket bucket, long beforeEpochMillis)
        throws ScheduledJobException {
        try {
            // Only containers deleted before the cutoff are asked for; bucket lookups below take
            // no cutoff.
            return this.containerRepository._findDeletedContainers(bucket, beforeEpochMillis);
        }
        catch (PersistenceException e) {
            throw new ScheduledJobException("unable to query list of deleted containers", e);
        }
    }

    private List<ZOSBucket> getDeletedBuckets() throws ScheduledJobException {
        try {
            return this.bucketRepository._findByDeletedAt();
        }
        catch (PersistenceException e) {
            throw new ScheduledJobException("unable to query list of deleted buckets", e);
        }
    }

    private Map<Long, Long> getDeletedContainersCountByBucket() throws ScheduledJobException {
        try {
            return this.containerRepository._countTrashedContainersByBucket();
        }
        catch (PersistenceException e) {
            throw new ScheduledJobException("unable to get count of deleted containers by bucket", e);
        }
    }

    private Map<String, Long> getDeletedObjectsCountByBucket() throws ScheduledJobException {
        try {
            return this.objectRepository._countTrashed();
        }
        catch (PersistenceException e) {
            throw new ScheduledJobException("unable to get count of deleted objects by bucket", e);
        }
    }

    private Map<Long, Long> getDeletedContainerElementsCountByContainer(ZOSBucket bucket)
        throws ScheduledJobException {
        try {
            return this.elementRepository._countTrashedContainerElementsByContainer(bucket);
        }
        catch (PersistenceException e) {
            throw new ScheduledJobException("unable to get count of deleted container elementss by container", e);
        }
    }

    private Map<String, Long> getDeletedElementsCountByContainer(ZOSBucket bucket) throws ScheduledJobException {
        try {
            return this.elementRepository._countTrashedElementsByContainer(bucket);
        }
        catch (PersistenceException e) {
            throw new ScheduledJobException("unable to get count of deleted elements by container", e);
        }
    }

    private List<ZOSContainer> filterNonEmptyContainers(List<ZOSContainer> deletedContainers,
        Map<String, Long> deletedElementsCount, Map<Long, Long> deletedContainerElementsCount) {
        List<ZOSContainer> emptyContainers = new ArrayList<>();
        // A container is kept when either map merely holds its key, even with a count of 0.
        for (ZOSContainer container: deletedContainers) {
            // this container has either elements or containerelements
            if (deletedElementsCount.containsKey(container.getContainerName())
                || deletedContainerElementsCount.containsKey(container.getContainerId())) {
                // remove from purge list
                continue;
            }
            emptyContainers.add(container);
        }
        return emptyContainers;
    }

    private void removeEmptyContainers(List<ZOSContainer> containers, ZOSBucket bucket) throws ScheduledJobException {
        // Containers are purged in partitions of 100 ids per purgeAllContainers call. A failing
        // partition throws, leaving earlier partitions purged and later ones untouched.
        List<List<ZOSContainer>> containerBatches = Lists.partition(containers, 100);
        for (List<ZOSContainer> containerList: containerBatches) {
            try {
                List<Long> ids = new ArrayList<>();
                containerList.forEach(b -> ids.add(b.getContainerId()));
                this.containerRepository.purgeAllContainers(bucket, ids);
            }
            catch (PersistenceException e) {
                throw new ScheduledJobException(
                    String.format("Unable to remove empty containers for bucket %s", bucket.getName()), e);
            }
        }
    }

    private List<ZOSBucket> findAvailableBuckets() throws ScheduledJobException {
        try {
            // Buckets come from the scheduler-specific lookup, not a general listing.
            return this.bucketRepository._findAllForScheduler();
        }
        catch (PersistenceException e) {
            throw new ScheduledJobException("Unable to query available buckets from current schema", e);
        }
    }

    /**
     * A bucket is kept when any container count entry exists for its id, or any trashed object count
     * entry for its name, whatever the value.
     */
    private List<ZOSBucket> filterNonEmptyBuckets(List<ZOSBucket> deletedBuckets,
        Map<Long, Long> deletedContainersCountByBucket, Map<String, Long> deletedObjectsCountByBucket) {
        List<ZOSBucket> emptyBuckets = new ArrayList<>();
        for (ZOSBucket bucket: deletedBuckets) {
            // this bucket has containers or trashed objects
            if (deletedContainersCountByBucket.containsKey(bucket.getId())
                || deletedObjectsCountByBucket.containsKey(bucket.getName())) {
                // remove from purge list
                continue;
            }
            emptyBuckets.add(bucket);
        }
        return emptyBuckets;
    }

    private void removeEmptyBuckets(List<ZOSBucket> buckets) throws ScheduledJobException {
        // Same partitioning as for containers: 100 ids per purgeAll call, stopping at the first
        // failure.
        List<List<ZOSBucket>> bucketBatches = Lists.partition(buckets, 100);
        for (List<ZOSBucket> bucketList: bucketBatches) {
            try {
                List<Long> ids = new ArrayList<>();
                bucketList.forEach(b -> ids.add(b.getId()));
                this.bucketRepository.purgeAll(ids);
            }
            catch (PersistenceException e) {
                throw new ScheduledJobException("Unable to remove empty buckets", e);
            }
        }
    }

    private void dozeOff(int millis) {
        try {
            // An interrupt ends the pause early and is only logged, so the job carries on.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            LOG.warning(String.format("unable to pause for %d ms", millis));
        }
    }

}
