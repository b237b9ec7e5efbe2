/*
 * Ends the current atomic block of a BulkWriteApi and persists the metadata of its entities,
 * rolling the block back if either step fails.
 */
package com.zoho.zos.sdk.application.bulkop.write;

import com.zoho.zos.commons.entity.object.StratusResource;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.fs.StoreException;

import java.util.Arrays;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CommitAction<T extends StratusResource> {

    private static final Logger LOG = Logger.getLogger(CommitAction.class.getName());

    private final BulkWriteApi<T> bulkWriteApi;

    public CommitAction(BulkWriteApi<T> bulkWriteApi) {
        this.bulkWriteApi = bulkWriteApi;
    }

    /**
     * Acts only in WRITING; every other state returns silently. The block is ended on the store
     * before metadata is written, and the listener and cumulative map are updated only after both
     * succeed. On failure the block is rolled back and a wrapping exception is thrown; if that
     * rollback fails too, its exception propagates instead. The reset in finally runs in every
     * case, so the session ends in INITIALIZED, even after rollback has set ROLLED_BACK.
     */
    public void execute() throws StratusException {
        if (bulkWriteApi.state == BulkWriteApi.BulkWriteState.COMMITTED) {
            return;
        }
        if (bulkWriteApi.state != BulkWriteApi.BulkWriteState.WRITING) {
            return;
        }
        try {
            // Text snapshot of the pending keys, reused by the log lines below.
            String fileDetails = Arrays.toString(bulkWriteApi.entitiesWritten.keySet().toArray(new JSONObject[0]));
            LOG.info(() -> String.format("Ending Atomic write on files {%s}", fileDetails));
            bulkWriteApi.dfsStore.endAtomicWrite();
            LOG.info(() -> "Ended Atomic write and starting to commit files");
            bulkWriteApi.commitSuccessfullyWrittenFiles();
            LOG.info(() -> String.format("Ending Atomic write on files {%s}", fileDetails));
            bulkWriteApi.bulkWriteListener.notifyOnSuccessfulWrittenBatches(bulkWriteApi.entitiesWritten);
            bulkWriteApi.successfullyWrittenEntitiesTillNow.putAll(bulkWriteApi.entitiesWritten);
            LOG.info(() -> String.format("Successfully persisted meta for written files {%s}", fileDetails));
            bulkWriteApi.state = BulkWriteApi.BulkWriteState.COMMITTED;
        } catch (StoreException | StratusException e) {
            bulkWriteApi.rollback();
            throw new StratusException("Commit failed, rolling back already commited files in the current write session", e);
        } finally {
            bulkWriteApi.resetWriteState();
        }
    }

}
