/*
 * Removes the expired elements of one bucket in rounds. It counts the bucket's elements expired as
 * of the inherited `today`, turns that count into a number of rounds with the inherited
 * estimateNumberOfQueries, and in each round does three things: it fetches a page of expired
 * element ids, counts their container-element mapping rows, and fetches those rows in sub-batches
 * that it passes to the inherited removeCurrentBatch. The bucket is fixed at construction; the
 * repository, page sizes and `today` come from SoftDeleteExpiredContainersImpl. Every repository
 * call wraps PersistenceException in ScheduledJobException, so one failed query ends the whole
 * run.
 */
package com.zoho.zos.commons.jobs;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.exceptions.PersistenceException;

import java.util.List;
import java.util.logging.Logger;

public class LegacyRemoveExpiredElements extends SoftDeleteExpiredContainersImpl {

    private static final Logger LOG = Logger.getLogger(LegacyRemoveExpiredElements.class.getName());
    private final ZOSBucket bucket;

    public LegacyRemoveExpiredElements(ZOSBucket bucket) {
        this.bucket = bucket;
    }

    /**
     * The round count is computed once from the first expired count and never refreshed, so the
     * loop runs that many rounds unless a call throws.
     */
    public void removeExpiredElements() throws ScheduledJobException {
        // check how many expired elements are present in current bucket
        int countOfExpiredElementsInBucket = countExpiredElementsInBucket(bucket.getId(), today.toEpochSecond());
        long totalQueries = estimateNumberOfQueries(countOfExpiredElementsInBucket);
        while (totalQueries > 0) {
            // fetch expired element ids in current bucket
            long[] elementIds = fetchExpiredElementIdsForBucket(bucket.getId(), today.toEpochSecond());

            // A null page still uses up a round; without the decrement this branch would loop
            // forever.
            if (elementIds == null) {
                LOG.info("no elements have been found for the current batch");
                totalQueries -= 1;
                continue;
            }
            // get the count of container element records for each element ids
            long countOfMappingRecords = findCountOfContainerElementsRecordsForIds(elementIds);

            // run queries for container element records fetch and delete
            for (long numberOfQueries = estimateNumberOfQueries(countOfMappingRecords); numberOfQueries > 0;
                 numberOfQueries -= 1) {
                // The same id array is passed on every inner round, and each fetch is capped at
                // trashBatchSize rows. The inner round count comes from the mapping count, not
                // from what each fetch returns.
                List<ZOSContainerElement> containerElements = fetchContainerElementRecordsForIds(elementIds);
                removeCurrentBatch(bucket, null, containerElements, today, true);
            }
            totalQueries -= 1;
        }

    }

    private int countExpiredElementsInBucket(long bucketId, long expiredAsOf) throws ScheduledJobException {
        try {
            return this.elementRepository.findExpiredElementsCountInBucket(bucketId, expiredAsOf);
        } catch (PersistenceException e) {
            throw new ScheduledJobException("Unable to find number of expired elements in bucket", e);
        }
    }

    /**
     * Only bucket, cutoff and page size are passed, so every outer round issues the same query.
     */
    private long[] fetchExpiredElementIdsForBucket(long bucketId, long expiredAsOf) throws ScheduledJobException {
        try {
            return this.elementRepository.findExpiredElementsInBucket(bucketId, expiredAsOf, takeRowsPerQuery);
        } catch (PersistenceException e) {
            throw new ScheduledJobException("Unable to find expired element ids", e);
        }
    }

    private int findCountOfContainerElementsRecordsForIds(long[] elementIds) throws ScheduledJobException {
        try {
            return this.elementRepository.countMappingsForElementIds(elementIds);
        } catch (PersistenceException e) {
            throw new ScheduledJobException("Unable to find count of expired elements", e);
        }
    }

    private List<ZOSContainerElement> fetchContainerElementRecordsForIds(long[] elementIds)
        throws ScheduledJobException {
        try {
            return this.elementRepository.fetchMappingsForElementIds(elementIds, trashBatchSize);
        } catch (PersistenceException e) {
            throw new ScheduledJobException("Unable to get container element records", e);
        }
    }
}
