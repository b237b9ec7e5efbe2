/*
 * Runs a bulk write session that streams many entities into one atomic DFS block, then either
 * commits the block with its metadata or rolls it back. Subclasses build each entity from JSON and
 * open its output stream. setStreamForWrite opens the block on the first write, and
 * handlePostCondition records each finished entity. CommitAction or RollbackAction end the block
 * and clear the pending map. The state field, shared with those two actions, moves from
 * INITIALIZED or ROLLED_BACK to WRITING and back to INITIALIZED, until close marks it CLOSED.
 */
package com.zoho.zos.sdk.application.bulkop.write;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.StratusResource;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.StoreException;
import com.zoho.zos.commons.fs.support.DfsStore;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.bulkop.BulkWriteParam;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.ratelimit.StratusRateLimiter;
import com.zoho.zos.sdk.application.ratelimit.TokenBucketLimiter;
import com.zoho.zos.sdk.application.rest.DFSStorageType;
import com.zoho.zos.sdk.application.rest.StorageType;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class BulkWriteApi<T extends StratusResource> implements AutoCloseable {

  protected static final Logger LOG = Logger.getLogger(BulkWriteApi.class.getName());

  public enum BulkWriteState {
    INITIALIZED, WRITING, COMMITTED, ROLLED_BACK, CLOSED
  }

  protected int partitionId;

  /**
   * Both services are resolved from the registry at field initialisation, which runs before the
   * constructor body, so the constructor can already use configurationService.
   */
  protected final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);

  protected final BucketService bucketService = ComponentRegistry.resolve(BucketService.class);

  protected ZOSBucket zosBucket;

  protected ObjectStore dfsStore;

  protected BulkWriteState state = BulkWriteState.INITIALIZED;

  /**
   * Sum of the compressed lengths of the entities recorded in the current block; it is zeroed when
   * a block starts and on every reset.
   */
  public long totalSize = 0;

  /**
   * Block id the store returned when the current atomic block was opened; subclasses use it to
   * update the bucket grid on commit.
   */
  protected String currentBlockID;

  /**
   * Pending entities of the current block, keyed by the identity of their input JSON, so two
   * equal-looking JSON objects stay separate entries; resetWriteState clears it after every commit
   * or rollback.
   */
  protected Map<JSONObject, T> entitiesWritten;

  /**
   * Cumulative entities from every committed block of the session; it is never cleared and is
   * handed to the listener on close.
   */
  protected Map<JSONObject, T> successfullyWrittenEntitiesTillNow;

  protected BulkWriteListener<T> bulkWriteListener;

  protected CommitAction<T> commitAction;

  protected RollbackAction<T> rollbackAction;

  protected BulkWriteParam bulkWriteParam;

  protected StratusRateLimiter stratusRateLimiter;

  public BulkWriteApi(BulkWriteParam bulkWriteParam) throws ZOSException {
    this.entitiesWritten = new IdentityHashMap<>();
    this.successfullyWrittenEntitiesTillNow = new IdentityHashMap<>();
    try {
      this.bulkWriteParam = bulkWriteParam;
      this.zosBucket = bulkWriteParam.getZosBucket();
      StorageType storageType = bulkWriteParam.getStorageType();
      // A DFS storage type selects the store by its client type; any other type, or none, uses the
      // bucket's own grid.
      if (storageType != null && storageType instanceof DFSStorageType) {
        DFSStorageType dfsStorageType = (DFSStorageType) storageType;
        dfsStore = new DfsStore(zosBucket.getGuid(), configurationService.getServiceId(), dfsStorageType.getClientType());
      }
      else {
        dfsStore = new DfsStore(zosBucket.getGuid(), configurationService.getServiceId(), zosBucket.getGrid());
      }
      bulkWriteListener = (BulkWriteListener<T>) bulkWriteParam.getBulkWriteListener();
      commitAction = new CommitAction<>(this);
      rollbackAction = new RollbackAction<>(this);
      // Throttling is optional; without it stratusRateLimiter stays null and throttle does
      // nothing.
      if (bulkWriteParam.isThrottle()) {
        int dfsWriteThreshold = getDfsWriteThreshold(bulkWriteParam);
        this.stratusRateLimiter = new TokenBucketLimiter(dfsWriteThreshold);
      }
    } catch (StoreException e) {
      throw new ZOSException(e);
    }
  }

  /**
   * Takes the configured write threshold and subtracts extra operations: with auto commit, one per
   * commit batch that fits, so threshold 100 and commit threshold 10 give 100 - 10 = 90; without
   * auto commit, one, giving 99.
   */
  private static int getDfsWriteThreshold(BulkWriteParam bulkWriteParam) {
    int dfsWriteThreshold = bulkWriteParam.getWriteThreshold();
    int intermittentWriteOp = 0;
    if (bulkWriteParam.isAutoCommit()) {
      intermittentWriteOp = dfsWriteThreshold / bulkWriteParam.getCommitThreshold();
    }
    else {
      intermittentWriteOp = 1;
    }
    dfsWriteThreshold -= intermittentWriteOp;
    return dfsWriteThreshold;
  }

  public abstract T createEntity(JSONObject inputEntity) throws StratusException, ZOSException;

  protected abstract void setOutputStream(T t, JSONObject inputEntity) throws StorageException;

  protected abstract void commitSuccessfullyWrittenFiles() throws StratusException;

  /**
   * Order matters: throttle, then reject overwrites and bucket mismatches (both roll back first),
   * then refuse a closed session, and only then open a block if none is open. An interrupted
   * throttle is logged and the write still goes ahead. A storage failure in setOutputStream goes
   * to the listener instead of being thrown, and this method does not add the entity to
   * entitiesWritten itself.
   */
  public synchronized void setStreamForWrite(T currentEntity, JSONObject inputEntity, ZOSBucket currentBucket) throws StratusException {
    try {
      throttle();
    } catch (InterruptedException e) {
      LOG.log(Level.WARNING, "Failed to throttle request ", e);
    }
    validateNotOverwrite(currentEntity);
    handleBucketConsistency(currentBucket);
    if (state == BulkWriteState.CLOSED) {
      throw new StratusException("Write called on a closed session");
    }
    // The first write after a reset or a rollback opens a new atomic block. The block is named
    // after that first entity.
    if (state == BulkWriteState.INITIALIZED || state == BulkWriteState.ROLLED_BACK) {
      startAtomicWrite(currentEntity);
    }
    // From here the session is WRITING, the only state in which commit and rollback act on the
    // block.
    if (state != BulkWriteState.WRITING) {
      state = BulkWriteState.WRITING;
    }
    try {
      setOutputStream(currentEntity, inputEntity);
    } catch (StorageException e) {
      bulkWriteListener.notifyOnFailedWrite(inputEntity, e);
    }
  }

  /**
   * Compares bucket names only; on a mismatch the current block is rolled back before the
   * exception is thrown.
   */
  protected void handleBucketConsistency(ZOSBucket currentBucket) throws StratusException {
    if (!currentBucket.getName().equals(this.zosBucket.getName())) {
      LOG.severe(() -> "Bucket mismatch calling rollback");
      rollback();
      throw new StratusException(String.format("Bucket Name mismatch for object, expected [%s], actual [%s]", zosBucket.getName(), currentBucket.getName()));
    }
  }

  private void startAtomicWrite(T currentEntity) throws StratusException {
    try {
      // The block is named after the on-disk object name of the entity that opens it.
      currentBlockID = dfsStore.startAtomicWrite(currentEntity.getObjectNameOnDisk());
      totalSize = 0;
    } catch (StoreException e) {
      throw new StratusException(e);
    }
  }

  /**
   * Records an entity whose write finished and adds its compressed length to totalSize. With auto
   * commit, the block is committed when the pending count reaches the commit threshold exactly;
   * for example, a threshold of 3 commits on the third entity. A commit failure goes to the
   * listener instead of being thrown. This method is not synchronized, but commit is.
   */
  public void handlePostCondition(T entityWritten, JSONObject jsonObject) {
    LOG.info(() -> String.format("Atomic write happened for object {%s}", jsonObject));
    totalSize += entityWritten.getCompressedLength();
    entitiesWritten.put(jsonObject, entityWritten);
    try {
      if (bulkWriteParam.isAutoCommit() && bulkWriteParam.getCommitThreshold() == entitiesWritten.size()) {
        commit();
      }
    } catch (StratusException e) {
      bulkWriteListener.handleCommitException(entitiesWritten.keySet(), e);
    }
  }

  /**
   * Commit and rollback delegate to action objects that read and change this instance's state
   * while this lock is held.
   */
  public synchronized void commit() throws StratusException {
    commitAction.execute();
  }

  public synchronized void rollback() throws StratusException {
    rollbackAction.execute();
  }

  @Override
  public synchronized void close() throws StratusException {
    if (state == BulkWriteState.CLOSED) {
      return;
    }
    if (!entitiesWritten.isEmpty()) {
      if (!bulkWriteParam.isAutoCommit()) {
        StratusException e = new StratusException("Close is called before committing written files");
        rollback();
        throw e;
      }
      commit();
    }
    dfsStore.close();
    state = BulkWriteState.CLOSED;
    bulkWriteListener.onClose(successfullyWrittenEntitiesTillNow);
  }

  /**
   * Clears only the pending block; successfullyWrittenEntitiesTillNow keeps its entries. Setting
   * INITIALIZED makes the next write open a new block.
   */
  protected void resetWriteState() {
    LOG.info(() -> "Resetting write state");
    totalSize = 0;
    entitiesWritten.clear();
    state = BulkWriteState.INITIALIZED;
    LOG.info(() -> "Reset for write state");
  }

  protected void validateNotOverwrite(T currentEntity) throws StratusException {
    if (currentEntity.isOverwrite()) {
      rollback();
      throw new StratusException("Overwrite not supported");
    }
  }

  protected void throttle() throws InterruptedException {
    if (stratusRateLimiter != null) {
      stratusRateLimiter.throttledOperation();
    }
  }

  /**
   * Returns the live map, not a copy, so callers see it emptied after each commit or rollback.
   */
  public Map<JSONObject, T> getEntitiesWritten() {
    return entitiesWritten;
  }

  public Map<JSONObject, T> getSuccessfullyWrittenEntitiesTillNow() {
    return successfullyWrittenEntitiesTillNow;
  }
}
