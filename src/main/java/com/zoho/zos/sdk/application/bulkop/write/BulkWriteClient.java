/*
 * Wraps a BulkWriteApi and passes each call straight to it, giving callers entity creation,
 * commit, rollback, close and views of the pending and cumulative maps.
 */
package com.zoho.zos.sdk.application.bulkop.write;

import com.zoho.zos.commons.entity.object.StratusResource;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.util.Map;

import org.json.JSONObject;

public class BulkWriteClient<T extends StratusResource> {

  private final BulkWriteApi<T> bulkWriteApi;

  public BulkWriteClient(BulkWriteApi<T> bulkWriteApi) {
    this.bulkWriteApi = bulkWriteApi;
  }

  public T createEntity(JSONObject entity) throws StratusException, ZOSException {
    return bulkWriteApi.createEntity(entity);
  }

  public void commit() throws StratusException {
    bulkWriteApi.commit();
  }

  public void rollback() throws StratusException {
    bulkWriteApi.rollback();
  }

  /**
   * Returns the live pending map of the current block, which is emptied after each commit or
   * rollback.
   */
  public Map<JSONObject, T> getFilesInQueueToCommit() {
    return bulkWriteApi.getEntitiesWritten();
  }

  public Map<JSONObject, T> getSuccessfullyWrittenFilesTillNow() {
    return bulkWriteApi.getSuccessfullyWrittenEntitiesTillNow();
  }

  /**
   * Unlike the wrapped API, this class is not AutoCloseable, so close must be called explicitly.
   */
  public void close() throws ZOSException, StratusException {
    bulkWriteApi.close();
  }
}
