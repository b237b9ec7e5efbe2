/*
 * Purges data left behind by deletions, in three passes run in order by doPurgeObjects. The first
 * pass deletes the stored files of objects deleted before the retention cutoff, block by block,
 * and then purges their metadata in batches. The second runs a ClearTrashOperation on every bucket
 * the scheduler query returns, and the third removes deleted buckets that have no trashed objects
 * left. Retention days and service id come from ConfigurationService, and the two repositories are
 * resolved once per instance. Query failures are wrapped in ScheduledJobException, while a failed
 * file deletion only skips that block's metadata purge and is counted in the closing log.
 */
package com.zoho.zos.commons.jobs;

import com.zoho.stratus.util.Lists;
import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ClearTrashOperation;
import com.zoho.zos.commons.entity.object.ObjectOperation;
import com.zoho.zos.commons.entity.object.ObjectRepository;
import com.zoho.zos.commons.exceptions.ObjectOperationFailureException;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.support.DfsStore;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.vo.BlockObjectsVO;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.CoreUtil;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class PurgeExpiredObjectsImpl {

    private static final Logger LOG = Logger.getLogger(PurgeExpiredObjectsImpl.class.getName());
    /**
     * Upper bound on file names passed to one ObjectRepository.purgeAll call; 1200 files in a
     * block become batches of 500, 500 and 200.
     */
    private static final int MAX_NUMBER_OF_FILES_PER_QUERY = 500;
    /**
     * Fallback retention in days handed to getFilesRetentionPeriod.
     */
    private static final int DEFAULT_RETENTION_PERIOD = 30;
    /**
     * Read once when the class loads; every metadata batch in the file pass sleeps this many
     * milliseconds afterwards.
     */
    private static final int PAUSE_BETWEEN_SUCCESSIVE_DELETE = CoreUtil.getPauseDurationBetweenSuccessiveDelete();

    private final BucketRepository bucketRepository = ComponentRegistry.resolve(BucketRepository.class);
    private final ObjectRepository objectRepository = ComponentRegistry.resolve(ObjectRepository.class);

    /**
     * Bucket removal runs last, so its count of trashed objects is taken after both object passes
     * have run; an exception from an earlier pass stops the later ones.
     */
    public void doPurgeObjects() throws Exception {
        ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
        int retentionDays = configurationService.getFilesRetentionPeriod(DEFAULT_RETENTION_PERIOD);
        String serviceId = configurationService.getServiceId();
        purgeDeletedObjects(serviceId, retentionDays);
        purgeDeletedObjects(retentionDays);
        purgeDeletedBuckets();
    }

    /**
     * Only deleted buckets absent from the trashed-object count map are purged: with deleted
     * buckets A and B and counts {A: 3}, only B is removed.
     */
    private void purgeDeletedBuckets() throws ScheduledJobException {
        List<ZOSBucket> deletedBuckets = getDeletedBuckets();
        if (deletedBuckets.isEmpty()) {
            return;
        }

        LOG.info(String.format("%d buckets have been deleted", deletedBuckets.size()));

        // Map<BucketName, ObjectCount>
        Map<String, Long> deletedObjectsCount = getDeletedObjectsCountByBucket();
        List<ZOSBucket> emptyBuckets = filterNonEmptyBuckets(deletedBuckets, deletedObjectsCount);

        if (!emptyBuckets.isEmpty()) {
            LOG.info(String.format("[%d] empty, deleted buckets found", emptyBuckets.size()));
            removeEmptyBuckets(emptyBuckets);
        }
    }

    /**
     * Query Deleted Buckets
     *
     * @return
     * @throws ScheduledJobException
     */
    private List<ZOSBucket> getDeletedBuckets() throws ScheduledJobException {
        try {
            return bucketRepository._findByDeletedAt();
        } catch (PersistenceException e) {
            throw new ScheduledJobException("unable to query list of deleted buckets", e);
        }
    }

    /**
     * query and  get the count of deleted objects grouped by their respective buckets.
     *
     * @return
     * @throws ScheduledJobException
     */
    private Map<String, Long> getDeletedObjectsCountByBucket() throws ScheduledJobException {
        try {
            return objectRepository._countTrashed();
        } catch (PersistenceException e) {
            throw new ScheduledJobException("unable to get count of deleted objects by bucket", e);
        }
    }

    /**
     * remove empty, deleted buckets from the datastore. Uses batched queries.
     *
     * @param buckets
     * @throws ScheduledJobException
     */
    private void removeEmptyBuckets(List<ZOSBucket> buckets) throws ScheduledJobException {

        // Purges 100 ids per call, so 250 buckets take batches of 100, 100 and 50; a failure stops
        // at that batch, leaving earlier batches already purged and later ones untouched.
        List<List<ZOSBucket>> bucketBatches = Lists.partition(buckets,
                100);
        for (List<ZOSBucket> bucketList : bucketBatches) {
            try {
                List<Long> ids = new ArrayList<>();
                bucketList.forEach(b -> ids.add(b.getId()));
                bucketRepository.purgeAll(ids);
            } catch (PersistenceException e) {
                throw new ScheduledJobException("Unable to remove empty buckets", e);
            }
        }

    }

    /**
     * Performs the difference between two arrays. The count argument in
     * deletedObjectsCount map entry is unused and thus ignored, as the bucket name
     * would have appeared in the deletedObjectsCount map only if the bucket contained any objects, which is all what we needed.
     *
     * @param deletedBuckets
     * @param deletedObjectsCount
     * @return
     */
    private List<ZOSBucket> filterNonEmptyBuckets(List<ZOSBucket> deletedBuckets,
                                                  Map<String, Long> deletedObjectsCount) {
        List<ZOSBucket> emptyBuckets = new ArrayList<>();
        for (ZOSBucket bucket : deletedBuckets) {
            // Only key presence matters, so a bucket counted with any number of trashed objects is
            // kept.
            if (!deletedObjectsCount.containsKey(bucket.getName())) {
                emptyBuckets.add(bucket);
            }
        }

        return emptyBuckets;
    }

    /**
     * clears the trash of every bucket in the current schema
     *
     * @throws ScheduledJobException
     */
    private void purgeDeletedObjects(int retentionDays) throws ScheduledJobException {
        try {
            // Null and empty results both end this pass without error.
            List<ZOSBucket> currentSchemaBuckets = bucketRepository._findAllForScheduler();
            if (currentSchemaBuckets == null || currentSchemaBuckets.isEmpty()) {
                LOG.info("no bucket found in current schema");
                return;
            }
            for (ZOSBucket bucket : currentSchemaBuckets) {
                LOG.info(String.format("current bucket: [%s] for purging objects", bucket.getName()));
                // A fresh operation per bucket, carrying the same retention days as the file pass.
                ObjectOperation operation = new ClearTrashOperation(bucket, retentionDays);
                // An ObjectOperationFailureException aborts the whole pass, while any other
                // exception is logged as a warning and the loop moves on to the next bucket.
                try {
                    operation.doExecute();
                } catch (ObjectOperationFailureException e) {
                    throw new ScheduledJobException("cleanup failed at bucket " + bucket.getName(), e);
                } catch (Exception e) {
                    LOG.log(Level.WARNING,
                            String.format("unable to complete trash purging for %s", bucket.getName()), e);
                }
            }
        } catch (Exception se) {
            // Any exception leaving the loop, including the one raised for a failed
            // ClearTrashOperation, is wrapped again under this message.
            throw new ScheduledJobException("unable to retrieve buckets from current schema", se);
        }
    }

    /**
     * Deletes the files of objects deleted before the retention period from the
     * store, then purges their metadata
     *
     * @throws Exception
     */
    private void purgeDeletedObjects(String serviceId, int retentionDays) throws Exception {
        Set<Long> failedDeletionBucketIDs = new HashSet<>();
        // Cutoff is now minus retentionDays in the system zone; with 30 days, objects deleted more
        // than 30 calendar days ago qualify.
        ZonedDateTime deleteBefore = ZonedDateTime.now(ZoneId.systemDefault()).minusDays(retentionDays);
        long beforeEpochMillis = deleteBefore.toInstant().toEpochMilli();
        LOG.info(String.format("Looking for files deleted before %s for purging objects", deleteBefore));
        // Each BlockObjectsVO groups one block's files on disk with the bucket name, GUID and
        // primary key they belong to.
        List<BlockObjectsVO> deletedObjects = ComponentRegistry.resolve(ObjectRepository.class)
                ._findDeletedObjectsGroupedByBucketId(beforeEpochMillis);
        LOG.info(String.format("found %d blocks with deletable files", deletedObjects.size()));
        int numberOfFiles = 0;
        for (BlockObjectsVO objectsVO : deletedObjects) {
            LOG.info(() -> {
                return String.format("Total of %d files to be deleted from bucket: %s",
                        objectsVO.getFilesOnDisk().size(), objectsVO.getBucketName());
            });
            boolean cleanupFailedForCurrentGroup = false;
            ObjectStore objectStore = null;
            // Counts every listed file, including those of blocks whose deletion fails.
            numberOfFiles += objectsVO.getFilesOnDisk().size();
            try {
                // A new store per block, closed in the finally block whether deletion succeeds or
                // not.
                objectStore = new DfsStore(objectsVO.getBucketGUID(), serviceId);
                objectStore.deleteFiles(objectsVO.getFilesOnDisk(), objectsVO.getBlockId(), true);
            } catch (Exception e) {
                // Primary keys go into a set, so several failed blocks in one bucket count as one
                // failed bucket in the final warning.
                failedDeletionBucketIDs.add(objectsVO.getBucketPK());
                cleanupFailedForCurrentGroup = true;
                String failedFiles = objectsVO.getFilesOnDisk().stream().collect(Collectors.joining(", "));
                LOG.warning(String.format("unable to delete %s  from block %s", failedFiles, objectsVO.getBlockId()));
            } finally {
                if (objectStore != null) {
                    objectStore.close();
                }
            }
            // Metadata is purged only after the block's files were deleted; on failure it is left
            // untouched.
            if (!cleanupFailedForCurrentGroup) {
                List<List<String>> batches = Lists.partition(objectsVO.getFilesOnDisk(),
                        MAX_NUMBER_OF_FILES_PER_QUERY);
                for (List<String> currentBatch : batches) {
                    // An exception from purgeAll is not caught here, so it ends the whole run
                    // before the trash and bucket passes.
                    ComponentRegistry.resolve(ObjectRepository.class).purgeAll(objectsVO.getBucketName(), currentBatch);
                    try {
                        // Sleeps after every batch, the last one included; an interrupt is only
                        // logged and the loop continues.
                        Thread.sleep(PAUSE_BETWEEN_SUCCESSIVE_DELETE);
                    } catch (InterruptedException e) {
                        LOG.warning(String.format("unable to pause the thread for %d ms", PAUSE_BETWEEN_SUCCESSIVE_DELETE));
                    }
                }
            }
        }
        LOG.info(String.format("a total of %d files and their metadata were cleaned up ", numberOfFiles));
        if (failedDeletionBucketIDs.size() > 0) {
            LOG.warning(String.format(" a total of %d bucket cleanup failed", failedDeletionBucketIDs.size()));
        }
    }
}
