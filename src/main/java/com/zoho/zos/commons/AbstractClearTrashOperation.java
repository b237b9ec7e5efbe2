/*
 * Deletes purgeable entities from DFS storage and then from the database, in paced batches.
 * purgeInBatches hands each batch to deleteAllFromDfsAndGetSuccessful, which keeps only the
 * entities whose DFS delete did not throw. Only their ids reach the subclass's removeFromDatabase,
 * so a database row is removed only after its file delete returned, and failed items keep their
 * rows. deleteFromDfs opens a per-block store for the bucket given at construction.
 */
package com.zoho.zos.commons;

import com.zoho.zos.commons.dfs.entity.DfsFile;
import com.zoho.zos.commons.dfs.params.DfsFileDeleteParams;
import com.zoho.zos.commons.entity.PurgeableEntity;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.fs.StoreException;
import com.zoho.zos.commons.fs.support.DfsStore;
import com.zoho.zos.commons.util.ListBatching;
import com.zoho.zos.sdk.application.CoreUtil;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public abstract class AbstractClearTrashOperation {

    /**
     * Read from CoreUtil once per instance and used as milliseconds by purgeInBatches; BATCH_SIZE
     * instead is read once at class load and shared by every instance.
     */
    protected final int pauseDuration = CoreUtil.getPauseDurationBetweenSuccessiveDelete();
    protected final static int BATCH_SIZE = CoreUtil.getBatchSize();

    private ZOSBucket zosBucket;

    private static final Logger LOG = Logger.getLogger(AbstractClearTrashOperation.class.getName());

    public AbstractClearTrashOperation(ZOSBucket zosBucket) {
        this.zosBucket = zosBucket;
    }

    protected abstract void removeFromDatabase(List<Long> entityIds);

    protected void purgeInBatches(List<PurgeableEntity> files) {
        ListBatching.of(files)
                    .sleepBetweenBatches(Duration.of(pauseDuration, ChronoUnit.MILLIS))
                    .withBatchSize(BATCH_SIZE)
                    .execute(batch -> {
                        // A batch where every delete failed still calls removeFromDatabase, with
                        // an empty list. An exception other than StoreException or ZOSException
                        // escapes the filter, so removeFromDatabase is not called for that batch.
                        List<PurgeableEntity> successfulItems = deleteAllFromDfsAndGetSuccessful(batch);
                        List<Long> successfulIds = successfulItems.stream().map(PurgeableEntity::getId).collect(Collectors.toList());
                        removeFromDatabase(successfulIds);
                    });
    }

    /**
     * Attempts to delete all entries in the passed list from the DFS
     * If the deletion is successful then the entry is added to the returned list. Else it is filtered out.
     * */
    protected List<PurgeableEntity> deleteAllFromDfsAndGetSuccessful(List<PurgeableEntity> files) {
        return files.stream()
                    .filter(entity -> {
                        try {
                            deleteFromDfs(entity);
                            return true;
                        } catch (StoreException | ZOSException e) {
                            LOG.log(Level.WARNING, e, () -> String.format("Unable to delete object [%d] from DFS", entity.getId()));
                            return false;
                        }
                    }).collect(Collectors.toList());
    }

    protected void deleteFromDfs(PurgeableEntity entity) throws StoreException, ZOSException {
        //close the store instance as soon as the dfsFile is deleted
        try(DfsStore dfsStore = DfsStore.getStore(zosBucket, entity.getBlockId())) {
            DfsFile dfsFile = entity.getDfsFile();
            DfsFileDeleteParams deleteParams = DfsFileDeleteParams.builder().withStore(dfsStore).shouldDeleteInstantly(false).shouldDeleteFromDr(true).fromBlockId(entity.getBlockId()).build();
            dfsFile.delete(deleteParams);
        }
    }
}
