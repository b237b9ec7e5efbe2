/*
 * Discards the current atomic block of a BulkWriteApi and resets its pending state.
 */
package com.zoho.zos.sdk.application.bulkop.write;

import com.zoho.zos.commons.entity.object.StratusResource;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.fs.StoreException;

import java.util.Arrays;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RollbackAction<T extends StratusResource> {

    private static final Logger LOG = Logger.getLogger(RollbackAction.class.getName());

    private final BulkWriteApi<T> bulkWriteApi;

    public RollbackAction(BulkWriteApi<T> bulkWriteApi) {
        this.bulkWriteApi = bulkWriteApi;
    }

    /**
     * Returns at once if already ROLLED_BACK, and throws in any state other than WRITING,
     * including INITIALIZED right after a commit. In WRITING the store rolls the block back. The
     * finally clause clears the pending map and sets ROLLED_BACK even when the store call fails,
     * so the next write opens a new block.
     */
    public void execute() throws StratusException {
        if (bulkWriteApi.state == BulkWriteApi.BulkWriteState.ROLLED_BACK) {
            return;
        }
        if (bulkWriteApi.state == BulkWriteApi.BulkWriteState.WRITING) {
            try {
                String fileDetails = Arrays.toString(bulkWriteApi.entitiesWritten.keySet().toArray(new JSONObject[0]));
                LOG.info(() -> String.format("Calling rollback for atomic write for files {%s}", fileDetails));
                bulkWriteApi.dfsStore.rollbackAtomicWrite();
                LOG.info(() -> String.format("Rollback succeeded for the files {%s}", fileDetails));
            } catch (StoreException e) {
                throw new StratusException("Rollback failed", e);
            } finally {
                bulkWriteApi.resetWriteState();
                bulkWriteApi.state = BulkWriteApi.BulkWriteState.ROLLED_BACK;
            }
        } else {
            throw new StratusException("No writes to rollback");
        }
    }
}
