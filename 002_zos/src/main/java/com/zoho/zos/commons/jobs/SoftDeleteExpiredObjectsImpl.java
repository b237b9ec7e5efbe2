/*
 * Moves objects whose TTL has passed into trash, one bucket at a time, when the
 * enable.ttl.expiration.job setting is exactly "true". doTrashObjects checks that flag, then
 * trashExpired takes one cutoff epoch second and counts each bucket's expired objects to cap how
 * many pages to fetch. For each page it drops ids already seen in that bucket and trashes the rest
 * in sub-batches through the ObjectTxnWrapper bean, evicting Redis entries after each sub-batch.
 * Short sleeps separate pages and sub-batches. A failure to list buckets, fetch a page or trash a
 * sub-batch stops the whole job, while a failed count only skips that bucket.
 */
package com.zoho.zos.commons.jobs;

import com.google.common.collect.Lists;
import com.zoho.conf.Configuration;
import com.zoho.zos.cache.RedisCacheHelper;
import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ObjectRepository;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ObjectTxnWrapper;
import com.zoho.zos.sdk.application.ComponentRegistry;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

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

    private final ObjectRepository objectRepository;
    private final BucketRepository bucketRepository;
    private final RedisCacheHelper redisCacheHelper;
    private final ConfigurationService configurationService;


    /**
     * Page size for each expired-object fetch, and also the divisor that turns the expired count
     * into a fetch limit.
     */
    private final int takeRowsPerQuery;
    /**
     * Number of objects handed to one trash call within a fetched page.
     */
    private final int trashBatchSize;
    /**
     * Milliseconds slept after each page; a tenth of it is slept after each sub-batch.
     */
    private final int pauseDuration;

    public SoftDeleteExpiredObjectsImpl() {
        objectRepository = ComponentRegistry.resolve(ObjectRepository.class);
        bucketRepository = ComponentRegistry.resolve(BucketRepository.class);
        redisCacheHelper = ComponentRegistry.resolve(RedisCacheHelper.class);
        configurationService = ComponentRegistry.resolve(ConfigurationService.class);
        // Defaults apply when the keys are absent: 10000 rows per fetch, 1000 objects per trash
        // batch, and a 100 ms pause.
        takeRowsPerQuery = Configuration.getInteger("expiry.lookup.rows", 10000);
        trashBatchSize = Configuration.getInteger("trash.batch.size", 1000);
        pauseDuration = Configuration.getInteger("trash.batch.pause", 100);
    }

    public void doTrashObjects() throws Exception {
        if (!isSoftDeletionOfExpiredFilesEnabled()) {
            LOG.info("Soft deletion of TTL expired files has been disabled");
            return;
        }
        trashExpired();
    }

    private void trashExpired() throws ScheduledJobException {
        ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime today = ZonedDateTime.ofInstant(Instant.now(), zoneId);
        // The zone only shapes the ZonedDateTime; toEpochSecond gives the same instant in any
        // zone. This one value is the cutoff for every bucket, and today also supplies the trash
        // time.
        long before = today.toEpochSecond();
        LOG.info(String.format("Configured TTL would be compared against %d (current epoch second)", before));
        LongOpenHashSet referenceIds = null;
        try {
            List<ZOSBucket> buckets = findAvailableBuckets();
            if (buckets == null || buckets.isEmpty()) {
                LOG.info("no bucket found in current schema");
                return;
            }
            LOG.info(String.format("total buckets %d", buckets.size()));
            for (ZOSBucket bucket : buckets) {
                LOG.info(String.format("current bucket: [%s]", bucket.getName()));
                // A fresh id set for each bucket, so duplicate filtering spans all pages of one
                // bucket but never carries over to the next.
                referenceIds = new LongOpenHashSet();
                long expiredCount = findNumberOfExpiredObjects(bucket, before);
                if (expiredCount == 0) {
                    LOG.info(String.format("No expired objects found in [%s]", bucket.getName()));
                    continue;
                }
                // The count caps the loop, so it stops after that many pages even if expired
                // objects keep coming back; an empty page ends it sooner.
                int totalQueries = estimateNumberOfQueries(expiredCount);
                long removedCount = 0L;
                while (totalQueries > 0) {
                    List<ZOSObject> expiredObjects = findNextBatchOfExpiredObjects(bucket, before);
                    if (expiredObjects.size() == 0) {
                        break;
                    }
                    List<ZOSObject> usableObjects = filterDuplicatesByIds(expiredObjects, referenceIds);
                    removedCount += removeObjects(bucket, usableObjects, trashBatchSize, today);
                    totalQueries--;
                    dozeOff(pauseDuration);
                }
                LOG.info(String.format("a total of [%d] objects moved to trash", removedCount));
            }
        } catch (ScheduledJobException e) {
            LOG.log(Level.SEVERE, String.format("Soft delete task failed because: %s", e.getMessage()), e);
            throw e;
        }
    }

    /**
     * Ceiling division of the count by the page size. With 10000 rows per query, 25000 gives 2
     * plus 1 for the remainder, so 3, and 20000 gives exactly 2.
     */
    private int estimateNumberOfQueries(long numberOfExpiredObjects) {
        int requiredNumberOfQueries = (int) (numberOfExpiredObjects / takeRowsPerQuery);
        return (numberOfExpiredObjects % takeRowsPerQuery == 0)
                ? requiredNumberOfQueries : requiredNumberOfQueries + 1;
    }

    /**
     * A count failure is logged and reported as 0, which makes the caller skip this bucket instead
     * of aborting the job.
     */
    private long findNumberOfExpiredObjects(ZOSBucket bucket, long referenceEpoch) {
        try {
            return objectRepository._countExpired(bucket, referenceEpoch);
        } catch (PersistenceException e) {
            LOG.log(Level.WARNING, String.format("Unable to query number of expired objects from bucket [%s]",
                    bucket.getName()), e);
            return 0L;
        }
    }

    /**
     * Unlike the count, a failure here aborts the job, since there are no buckets to iterate.
     */
    private List<ZOSBucket> findAvailableBuckets() throws ScheduledJobException {
        try {
            return bucketRepository._findAllForScheduler();
        } catch(PersistenceException e) {
            throw new ScheduledJobException("Unable to query available buckets from current schema", e);
        }
    }

    /**
     * Any exception, not only PersistenceException, is wrapped as a ScheduledJobException and ends
     * the job.
     */
    private List<ZOSObject> findNextBatchOfExpiredObjects(ZOSBucket bucket, long beforeTimestamp) throws ScheduledJobException {
        try {
            return objectRepository._findExpired(bucket, beforeTimestamp, takeRowsPerQuery);
        } catch (Exception e) {
            throw new ScheduledJobException("Unable to query expired objects", e);
        }
    }

    /**
     * Splits the page into chunks of subBatchSize and sums the sizes of the chunks trashed; with
     * 1000, a page of 2500 gives chunks of 1000, 1000 and 500. removeCurrentBatch returns true or
     * throws, so a failure aborts the remaining chunks rather than adding zero.
     */
    private int removeObjects(ZOSBucket bucket, List<ZOSObject> removableObjects, int subBatchSize,
            ZonedDateTime removalTime) throws ScheduledJobException {
        int totalRemoved = 0;
        List<List<ZOSObject>> batches = Lists.partition(removableObjects, subBatchSize);
        LOG.info(String.format("total batches %d", batches.size()));
        for (List<ZOSObject> currentBatch : batches) {
            if (removeCurrentBatch(bucket, currentBatch, removalTime)) {
                totalRemoved += currentBatch.size();
            }
            // Integer division: a pause of 100 gives 10 ms, and anything under 10 gives 0.
            dozeOff(pauseDuration/10);
        }
        return totalRemoved;
    }

    private boolean removeCurrentBatch(ZOSBucket bucket, List<ZOSObject> currentBatch, ZonedDateTime removalTime)
        throws ScheduledJobException {
        try {
            // The wrapper bean is looked up again for every sub-batch.
            ObjectTxnWrapper txnWrapper = (ObjectTxnWrapper) BeanManager.lookup(
                    BeanManager.OBJECT_TRANSACTION_WRAPPER);
            // The trash time is passed in epoch milliseconds, while the expiry cutoff used for
            // lookup is in epoch seconds.
            txnWrapper.trashExpired(bucket, currentBatch, null, removalTime.toInstant().toEpochMilli());
            // Eviction runs only after the trash call returns. An eviction exception is wrapped
            // too and stops the job, even though this sub-batch was already trashed.
            removeAnyRedisCache(bucket, currentBatch);
            return true;
        } catch (Exception e) {
            throw new ScheduledJobException("Unable to remove expired objects", e);
        }
    }

    /**
     * Package-private and stateful: it adds each returned id to referenceIds. On a bucket's first
     * page the set is empty, so the page is returned as is and all its ids are recorded. Later
     * pages lose any object whose id was already seen.
     */
    List<ZOSObject> filterDuplicatesByIds(List<ZOSObject> expiredObjects, LongOpenHashSet referenceIds) {
        if (referenceIds.size() == 0) {
            referenceIds.addAll(expiredObjects.stream().map(ZOSObject::getId).collect(Collectors.toList()));
            return expiredObjects;
        }
        List<ZOSObject> currentObjects = new ArrayList<>();
        for (ZOSObject object : expiredObjects) {
            if (referenceIds.contains(object.getId())) {
                continue;
            }
            referenceIds.add(object.getId());
            currentObjects.add(object);
        }
        return currentObjects;
    }


    /**
     * Does nothing when Redis caching is off. Otherwise it evicts the batch's object keys from the
     * bucket's cache in groups of at most 100.
     */
    private void removeAnyRedisCache(ZOSBucket bucket, List<ZOSObject> currentBatch) throws Exception {
        if(!configurationService.isRedisCachingEnabled()) {
            LOG.info("Redis Cache Disabled");
            return;
        }
        List<String> removableKeys = currentBatch.stream().map(o -> o.getKey()).collect(
                Collectors.toList());
        List<List<String>> segmentedKeys = Lists.partition(removableKeys, 100);
        for (List<String> currentSegment : segmentedKeys) {
            redisCacheHelper.evict(bucket.getName(), currentSegment, TimeUnit.SECONDS, 100L);
            LOG.info(String.format("redis caches evicted for {%s}", String.join(",", currentSegment)));  //No I18N
        }
    }

    /**
     * An interrupt only cuts the pause short and is logged as a warning; the job carries on.
     */
    private void dozeOff(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            LOG.warning(String.format("unable to pause for %d ms", millis));
        }
    }


    /**
     * Only the exact string "true" enables the job; a missing key defaults to "false".
     */
    private boolean isSoftDeletionOfExpiredFilesEnabled(){
        return "true".equals(Configuration.getString("enable.ttl.expiration.job", "false"));
    }
}
