/*
 * Moves objects whose TTL has expired into trash, bucket by bucket, but only when the
 * enable.ttl.expiration.job setting is "true". For each bucket returned by the repository, the
 * code first revises its partitions and counts the expired objects up to the current epoch second.
 * From that count it works out how many fetches of up to takeRowsPerQuery rows to make. Each
 * fetched batch is stripped of ids already seen in this run and split into sub-batches of
 * trashBatchSize. Each sub-batch is trashed through an ObjectTxnWrapper bean and evicted from the
 * Redis cache when caching is on, with pauses between steps. A failed count skips a bucket, while
 * a failed fetch or trash aborts the whole run.
 */
package com.zoho.zos.commons.jobs;

import com.adventnet.mfw.bean.BeanUtil;
import com.google.common.collect.Lists;
import com.zoho.conf.Configuration;
import com.zoho.zos.cache.RedisCacheHelper;
import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.bucket.ZOSBucketPartitionHandler;
import com.zoho.zos.commons.entity.object.ObjectRepository;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ObjectTxnWrapper;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class SoftDeleteExpiredObjectsImpl {

    private static final Logger LOG = Logger.getLogger(SoftDeleteExpiredObjectsImpl.class.getName());
    private final ObjectRepository objectRepository = ComponentRegistry.resolve(ObjectRepository.class);
    private final BucketRepository bucketRepository = ComponentRegistry.resolve(BucketRepository.class);
    private final RedisCacheHelper redisCacheHelper = ComponentRegistry.resolve(RedisCacheHelper.class);
    private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
    private final ZOSBucketPartitionHandler partitionHandler = ComponentRegistry.resolve(ZOSBucketPartitionHandler.class);

    /**
     * Row limit of each expired-object fetch and the divisor in estimateNumberOfQueries, so it
     * must be positive.
     */
    private final int takeRowsPerQuery = Configuration.getInteger("expiry.lookup.rows", 10000);
    /**
     * trashBatchSize splits each fetch into sub-batches trashed one call at a time; pauseDuration
     * is the sleep in milliseconds after each fetch, and a tenth of it follows each sub-batch (100
     * gives 10 ms).
     */
    private final int trashBatchSize = Configuration.getInteger("trash.batch.size", 1000);
    private final int pauseDuration = Configuration.getInteger("trash.batch.pause", 100);

    public void doTrashObjects() throws Exception {
        
        if (!isSoftDeletionOfExpiredFilesEnabled()) {
            LOG.info("Soft deletion of TTL expired files has been disabled");
            return;
        }

        trashExpired();
    }

    private void trashExpired() throws ScheduledJobException {

        final ZoneId zoneId = ZoneId.systemDefault();

        // One instant serves two roles: its epoch second is the expiry cut-off passed to count and
        // fetch, and its epoch millisecond is the removal time handed to trashExpired.
        final ZonedDateTime today = ZonedDateTime.ofInstant(Instant.now(), zoneId);

        long before = today.toEpochSecond();

        LOG.info(String.format("Configured TTL would be compared against %d (current epoch second)", before));

        // Ids seen so far. It is declared outside the bucket loop, so it keeps growing across
        // every bucket of this run and is consulted by filterDuplicatesByIds.
        List<Long> referenceIds = new ArrayList<>();

        try {

            List<ZOSBucket> buckets = findAvailableBuckets();

            if (buckets == null || buckets.isEmpty()) {
                LOG.info("no bucket found in current schema");
                return;
            }

            LOG.info(String.format("total buckets %d", buckets.size()));

            for (ZOSBucket bucket : buckets) {

                LOG.info(String.format("current bucket: [%s]", bucket.getName()));

                // A partition revision failure is only logged, so processing of the bucket
                // continues.
                reviseBucketPartitions(bucket);

                long expiredCount = findNumberOfExpiredObjects(bucket, before);

                if(expiredCount == 0) {
                    LOG.info(String.format("No expired objects found in [%s]", bucket.getName()));
                    continue;
                }

                // The count only bounds the number of fetches: 25,000 expired objects at 10,000
                // rows per query gives 3 passes, and the loop ends sooner if a fetch returns
                // nothing.
                int totalQueries = estimateNumberOfQueries(expiredCount);

                long removedCount = 0;

                while (totalQueries > 0) {

                    // Each pass repeats the same query with the same cut-off; ids returned again
                    // by a later fetch are dropped by the filter below.
                    List<ZOSObject> expiredObjects = findNextBatchOfExpiredObjects(bucket, before);

                    if (expiredObjects.size() == 0)
                        break;

                    List<ZOSObject> usableObjects =  filterDuplicatesByIds(expiredObjects, referenceIds);

                    // removedCount sums the sizes of the sub-batches that removeCurrentBatch
                    // reported as trashed.
                    removedCount += removeObjects(bucket, usableObjects, trashBatchSize, today);

                    totalQueries--;

                    dozeOff(pauseDuration);
                }

                LOG.info(String.format("a total of [%d] objects moved to trash", removedCount));
            }

        } catch (ScheduledJobException e) {
            // Logged here and rethrown, so one failing fetch or trash also stops all remaining
            // buckets.
            LOG.log(Level.SEVERE, String.format("Soft delete task failed because: %s", e.getMessage()), e);
            throw e;
        }
    }

    private int estimateNumberOfQueries(long numberOfExpiredObjects) {

        // Ceiling division in two steps: 25,000 / 10,000 = 2 with remainder 5,000, so 3 is
        // returned, while 20,000 gives exactly 2. The cast to int truncates a quotient beyond int
        // range.
        int requiredNumberOfQueries = (int) (numberOfExpiredObjects / takeRowsPerQuery);

        return ((numberOfExpiredObjects % takeRowsPerQuery) == 0) ? requiredNumberOfQueries : (requiredNumberOfQueries + 1);
    }

    private long findNumberOfExpiredObjects(ZOSBucket bucket, long referenceEpoch) {

        try {
            // A persistence failure yields 0, which makes the caller skip this bucket instead of
            // aborting the run.
            return objectRepository._countExpired(bucket, referenceEpoch);
        } catch (PersistenceException e) {
            LOG.log(Level.WARNING, String.format("Unable to query number of expired objects from bucket [%s]", bucket.getName()), e);
            return 0;
        }
    }

    private List<ZOSBucket> findAvailableBuckets() throws ScheduledJobException {
        try {
            // Unlike the count, a failure here aborts the job, since nothing can be processed
            // without the bucket list.
            return bucketRepository._findAllForScheduler();
        } catch (PersistenceException e) {
            throw new ScheduledJobException("Unable to query available buckets from current schema", e);
        }
    }

    private List<ZOSObject> findNextBatchOfExpiredObjects(ZOSBucket bucket, long beforeTimestamp) throws ScheduledJobException {
        try {
            // Every exception, not only persistence errors, is wrapped, so the caller's catch for
            // ScheduledJobException handles it.
            return objectRepository._findExpired(bucket, beforeTimestamp, takeRowsPerQuery);
        } catch (Exception e) {
            throw new ScheduledJobException("Unable to query expired objects", e);
        }
    }

    private int removeObjects(ZOSBucket bucket, List<ZOSObject> removableObjects, int subBatchSize, ZonedDateTime removalTime) throws ScheduledJobException {

        int totalRemoved = 0;

        // Guava's partition returns consecutive views of at most subBatchSize elements: 2,500
        // objects with a size of 1,000 give batches of 1,000, 1,000 and 500.
        List<List<ZOSObject>> batches = Lists.partition(removableObjects, subBatchSize);

        LOG.info(String.format("total batches %d", batches.size()));

        for (List<ZOSObject> currentBatch : batches) {

            if (removeCurrentBatch(bucket, currentBatch, removalTime))
                totalRemoved += currentBatch.size();

            // Integer division: the default pause of 100 ms becomes 10 ms between sub-batches.
            dozeOff(pauseDuration / 10);
        }

        return totalRemoved;
    }

    private boolean removeCurrentBatch(ZOSBucket bucket, List<ZOSObject> currentBatch, ZonedDateTime removalTime) throws ScheduledJobException {

        try {

            // The bean is looked up again for every sub-batch. The trash call passes null as its
            // third argument and the removal time in epoch milliseconds.
            ObjectTxnWrapper txnWrapper = (ObjectTxnWrapper) BeanManager.lookup("ObjectTxnWrapper");

            txnWrapper.trashExpired(bucket, currentBatch, null, removalTime.toInstant().toEpochMilli());

            // Cache eviction runs only after trashExpired returns. A failure in either step is
            // wrapped in ScheduledJobException, so this method either returns true or throws.
            removeAnyRedisCache(bucket, currentBatch);

            return true;
        } catch (Exception e) {
            throw new ScheduledJobException("Unable to remove expired objects", e);
        }
    }

    /**
     * Keeps ids unique across calls by mutating referenceIds. On the first call, with an empty
     * reference list, the whole batch is recorded and returned untouched, without checking for
     * repeats inside it. Later calls skip any id already recorded and record each new one, so a
     * repeat within a later batch is kept once. contains scans the list linearly for each object.
     */
    List<ZOSObject> filterDuplicatesByIds(List<ZOSObject> expiredObjects, List<Long> referenceIds) {

        if (referenceIds.size() == 0) {

            referenceIds.addAll(expiredObjects.stream().map(ZOSObject::getId).collect(Collectors.toList()));

            return expiredObjects;
        }

        List<ZOSObject> currentObjects = new ArrayList<>();

        for (ZOSObject object : expiredObjects) {

            if (referenceIds.contains(object.getId())) continue;

            referenceIds.add(object.getId());

            currentObjects.add(object);

        }

        return currentObjects;
    }

    private void removeAnyRedisCache(ZOSBucket bucket, List<ZOSObject> currentBatch) throws Exception {

        if (!configurationService.isRedisCachingEnabled()) {
            LOG.info("Redis Cache Disabled");
            return;
        }

        // Object keys are evicted under the bucket name in groups of at most 100, so 250 keys take
        // three evict calls.
        List<String> removableKeys = currentBatch.stream().map(o -> o.getKey()).collect(Collectors.toList());

        List<List<String>> segmentedKeys = Lists.partition(removableKeys, 100);

        for (List<String> currentSegment : segmentedKeys) {
            RedisCacheHelper.evict(bucket.getName(), currentSegment, TimeUnit.SECONDS, 100L);
            LOG.info(String.format("redis caches evicted for {%s}", String.join(",", currentSegment)));
        }
    }

    private void dozeOff(int millis) {

        try {

            // An interrupt ends the sleep early and is only logged; the caller carries on with its
            // next step.
            Thread.sleep(millis);

        } catch (InterruptedException e) {
            LOG.warning(String.format("unable to pause for %d ms", millis));
        }
    }

    /**
     * @return true if Soft deletion of files would have been enabled
     */
    private boolean isSoftDeletionOfExpiredFilesEnabled() {
        // Only the exact lowercase string "true" enables the job; a missing key falls back to
        // "false".
        return "true".equals(Configuration
            .getString("enable.ttl.expiration.job", "false"));
    }

    private BucketService getBucketServiceByDataspace(String organizationId) throws Exception {
        return (BucketService) BeanUtil.lookup("BucketService", organizationId);
    }

    private void reviseBucketPartitions(ZOSBucket bucket) {
        try {
            LOG.info(() -> String.format("Revising partitions for bucket [%s]", bucket.getName()));
            // The partition handler is given a BucketService looked up for the bucket's dataspace
            // id.
            partitionHandler.reviseBucketPartition(bucket, getBucketServiceByDataspace(bucket.getDataspaceId()));
        } catch (Exception e) {
            LOG.warning(() -> String.format("Issue while updating bucket partitions due to: %s", e.getMessage(), e));
        }
    }
}
