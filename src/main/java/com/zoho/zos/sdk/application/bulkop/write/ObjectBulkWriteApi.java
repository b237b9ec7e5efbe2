/*
 * Bulk writes objects into the session bucket: each JSON input becomes a ZOSObject tagged with a
 * partition id drawn at random once per session. On commit, all pending objects are added through
 * ObjectService and the bucket grid is set from the current block id.
 */
package com.zoho.zos.sdk.application.bulkop.write;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.application.ClientStorageService;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.bulkop.BulkWriteParam;
import com.zoho.zos.sdk.application.bulkop.ObjectStorageService;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONObject;

public class ObjectBulkWriteApi extends BulkWriteApi<ZOSObject> {

  public ObjectBulkWriteApi(BulkWriteParam bulkWriteParam) throws ZOSException {
    super(bulkWriteParam);
    // Chosen once in the constructor, so every object of this session shares the same partition.
    this.partitionId = bulkWriteParam.getZosBucket().getRandomPartitionID();
  }

  @Override
  public ZOSObject createEntity(JSONObject currentEntity) throws StratusException, ZOSException {
    // Objects are created against the session bucket; the bucket read back from the object is
    // still compared in setStreamForWrite.
    ZOSObject zosObject = ClientStorageService.instance().createObject(super.zosBucket, currentEntity, false);
    ZOSBucket currentBucket = zosObject.getBucket();
    zosObject.setPartitionId(partitionId);
    setStreamForWrite(zosObject, currentEntity, currentBucket);
    return zosObject;
  }

  @Override
  protected void commitSuccessfullyWrittenFiles() throws StratusException {
    if (!entitiesWritten.isEmpty()) {
      ObjectService objectService = ComponentRegistry.resolve(ObjectService.class);
      BucketService bucketService = ComponentRegistry.resolve(BucketService.class);
      try {
        objectService.add(new ArrayList(entitiesWritten.values()));
        bucketService.updateBucketGrid(zosBucket, currentBlockID);
      } catch (StratusException e) {
        LOG.log(Level.SEVERE, "Object Meta Persistence failed and rollback failed for all the written files", e);
        throw new StratusException("Object Meta Persistence failed and rollback failed for all the written files");
      }
    }
  }

  @Override
  protected void setOutputStream(ZOSObject zosObject, JSONObject inputEntity) throws StorageException {
    // The storage service is given the shared store and this session, and the stream it returns is
    // kept on the object.
    ObjectStorageService storageService = new ObjectStorageService(zosObject, inputEntity, dfsStore, this);
    ZOSOutputStream out = storageService.store(configurationService.getEarRefreshToken());
    zosObject.setObjectData(out);
  }

}
