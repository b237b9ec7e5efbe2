/*
 * Callbacks a bulk write session uses to report committed batches, failed single writes, commit
 * failures and the final cumulative map on close.
 */
package com.zoho.zos.sdk.application.bulkop.write;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public interface BulkWriteListener<T> {

    void notifyOnSuccessfulWrittenBatches(Map<JSONObject, T> writtenEntities);

    void notifyOnFailedWrite(JSONObject jsonObject, Exception e);

    void handleCommitException(Set<JSONObject> tries, Exception e);

    void onClose(Map<JSONObject, T> succefulEntitiesTillNow);
}
