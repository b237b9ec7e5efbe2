/*
 * Keeps a bucket's active storage partitions in step with block usage and the bucket's maximum
 * partition count. reviseBucketPartition walks every stored partition, opens a DfsStore for it,
 * and reads the block count for the bucket's grid. A partition is deactivated at or above the
 * block limit and reactivated below it, with a pause between partitions. The revised list then
 * goes to addNewBucketPartitions. That method creates new partition ids after the last listed one
 * to make up a shortfall, or deactivates surplus ones. It then writes the active ids onto the
 * bucket and persists them. The block limit is a static field reset by every constructor.
 */
package com.zoho.zos.commons.entity.bucket;

import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.fs.StoreException;
import com.zoho.zos.commons.fs.support.DfsStore;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.CoreUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ZOSBucketPartitionHandler {

    private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
    private static final Logger LOG = Logger.getLogger(ZOSBucketPartitionHandler.class.getName());

    /**
     * Static, so every instance shares it; each constructor assigns it the same CoreUtil value.
     */
    private static long maxBlockCount;
    private static final String BASE_PATH = "";

    public ZOSBucketPartitionHandler() {
        this.maxBlockCount = CoreUtil.MAX_PARTITION_BLOCK_COUNT;
    }

    /**
     * When the bucket has no grid, the loop body never runs, and the unchanged partition list goes
     * straight to addNewBucketPartitions to pick the next id. Each store is opened on
     * "<serviceId>/<partitionId>".
     */
    public ZOSBucket reviseBucketPartition(ZOSBucket zosBucket, BucketService bucketService) throws StratusException {
        List<ZOSBucketPartition> allAvailablePartition = bucketService.findAllBucketPartitions(zosBucket);
        for (int i = 0; i < allAvailablePartition.size() && zosBucket.getGrid() != null; i++) {
            ZOSBucketPartition partition = allAvailablePartition.get(i);
            DfsStore dfsStore;
            try {
                dfsStore = new DfsStore(zosBucket.getGuid(), String.format("%s/%s", this.configurationService.getServiceId(), partition.getPartitionId()));
            }
            catch (StoreException e) {
                ZOSBucketPartition finalPartition = partition;
                LOG.severe(() -> String.format("Failed to get dfs store to update bucket [%s] partition [%s]", zosBucket.getName(), finalPartition.getPartitionId()));
                return zosBucket; //silent fail, the bucket is returned unchanged
            }

            try {
                long blockCount = dfsStore.getBlockCount(zosBucket.getGrid());
                long partitionId = partition.getPartitionId();
                LOG.info(() -> String.format("Block count for the bucket [%s] with partition id [%s] is : [%s]", zosBucket.getName(), partitionId, blockCount));
                // Example with a limit of 1000: a count of 1000 deactivates the partition; 999 on
                // an inactive partition reactivates it; 999 on an active one writes nothing.
                if (blockCount >= maxBlockCount) {
                    LOG.fine(() -> String.format("Updating partition [%s] state to inactive ", partitionId));
                    partition = partition.toBuilder()
                            .setActive(false)
                            .build();
                    bucketService.updateBucketPartitionState(partition);
                }
                else if (!partition.isActive()) {
                    LOG.fine(() -> String.format("Updating partition [%s] state to active ", partitionId));
                    partition = partition.toBuilder()
                            .setActive(true)
                            .build();
                    bucketService.updateBucketPartitionState(partition);
                }
                // Writes the possibly rebuilt partition back, so the list passed on reflects new
                // states; getCurrentPartition reads its last element.
                allAvailablePartition.set(i, partition);
                dfsStore.close();
                // Spaces out successive block-count queries by the configured duration, in
                // milliseconds.
                pause(CoreUtil.getPauseDurationBetweenPartitionRefresh());
            }
            catch (StoreException e) {
                // A store failure aborts the whole revision, so later partitions are not checked
                // and no new partitions are added.
                throw new StratusException("Issue when updating active partition", e);
            }
            finally {
                dfsStore.close();
            }
        }
        return addNewBucketPartitions(zosBucket, allAvailablePartition, bucketService);
    }

    public ZOSBucket addNewBucketPartitions(ZOSBucket zosBucket, BucketService bucketService) throws StratusException {
        // Starting from an empty list makes new partition ids begin at 1.
        return addNewBucketPartitions(zosBucket, new LinkedList<>(), bucketService);
    }

    private ZOSBucket addNewBucketPartitions(ZOSBucket zosBucket, List<ZOSBucketPartition> allAvailablePartition, BucketService bucketService) throws StratusException {
        //get all active partition
        List<ZOSBucketPartition> activePartition = bucketService.findAllActiveBucketPartitions(zosBucket);
        //check whether active partition is less than max partition
        if (activePartition.size() < zosBucket.getMaxPartitions()) {
            //get current partition , so from where we want to create new partition
            LOG.info(() -> String.format("Active partition [%s] is less than max partition [%s], so adding new partitions ", activePartition.size(), zosBucket.getMaxPartitions()));
            // Next id is one past the last listed partition, or 1 when the list is empty.
            int currentPartition = getCurrentPartition(allAvailablePartition);
            //calculate remaining partition need to be added
            int partitionDeficit = (int) (zosBucket.getMaxPartitions() - activePartition.size());
            int maxPartition = currentPartition + partitionDeficit;

            List<ZOSBucketPartition> newPartitions = new LinkedList<>();
            for (int i = currentPartition; i < maxPartition; i++) {
                ZOSBucketPartition zosBucketPartition = ZOSBucketPartition.builder().setZosBucketId(zosBucket.getId()).setPartitionId(i).setActive(true).build();
                newPartitions.add(zosBucketPartition);
            }
            if (!newPartitions.isEmpty()) {
                // Prevent exceeding 50 active partitions by limiting the maximum count.
                if (activePartition.size() + newPartitions.size() > CoreUtil.MAX_ALLOWED_BUCKET_PARTITION) {
                    // Returns before the active list is set on the bucket or persisted, so the
                    // bucket keeps its previous active partitions.
                    LOG.severe(() -> "Active partition and new partition exceeds maximum allowed partition, increase the max block count in configuration");
                    return zosBucket; //silent fail
                }
                else {
                    bucketService.addBucketPartition(newPartitions);
                    //add the newly created partitions to the active partitions
                    activePartition.addAll(newPartitions);
                }
            }
        }
        else if (activePartition.size() > zosBucket.getMaxPartitions()) {
            //deactivate the surplus partitions, starting from the first one
            int startIndex = (int) zosBucket.getMaxPartitions();
            // The loop runs activePartition.size() minus max times, each time deactivating and
            // dropping the head. Example: max 2 with 5 active deactivates the first three and
            // keeps the last two.
            int endIndex = activePartition.size();

            //close all old partitions
            for (int i = endIndex - 1; i >= startIndex; i--) {
                LOG.info(() -> String.format("Active partition is greater than max partition , so changing partition state for partition [%s] ", activePartition.get(0).getPartitionId()));
                bucketService.updateBucketPartitionState(activePartition.get(0).toBuilder().setActive(false).build());
                activePartition.remove(0);
            }
        }
        //set active partition in bucket.
        if (!activePartition.isEmpty()) {
            // Active ids are stored in the list's order: existing active partitions first, then
            // any new ones.
            List<Integer> integerList = activePartition.stream().map(ZOSBucketPartition::getPartitionId).collect(Collectors.toList());
            zosBucket.setActivePartitions(integerList);
            LOG.info(() -> String.format("Active partition for the bucket [%s] : %s", zosBucket.getName(), zosBucket.getActivePartitionsString()));
        }
        else {
            LOG.info(() -> "Active partition is empty");
            // With no active partition, the bucket falls back to its default partition.
            zosBucket.setDefaultPartition();
        }
        // Persists the bucket's partition list in both branches above.
        bucketService.reviseBucketPartitionList(zosBucket);
        return zosBucket;
    }

    private int getCurrentPartition(List<ZOSBucketPartition> allAvailablePartition) {
        // Example: listed ids [1, 2, 5] give 6, because only the last element is read.
        return allAvailablePartition.isEmpty() ? 1 : allAvailablePartition.get(allAvailablePartition.size() - 1).getPartitionId() + 1;
    }

    private static void pause(long duration) {
        try {
            // An interrupt only cuts this pause short and is logged; the caller carries on with
            // the next partition.
            TimeUnit.MILLISECONDS.sleep(duration);
        }
        catch (InterruptedException e) {
            LOG.log(Level.WARNING, "unable to pause between successive calls during partition refresh ", e);
        }
    }
}
