/*
 * Bulk writes container elements: each JSON input becomes a ZOSElement with partition 0, and it
 * must belong to the same container name and version as the session's first element. On commit the
 * elements are added through the container transaction wrapper. When the grid prefix of the new
 * block differs from the container's grid, both the container and bucket grids are updated.
 */
package com.zoho.zos.sdk.application.bulkop.write;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.ContainerElementTxnWrapper;
import com.zoho.zos.commons.service.ContainerService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.application.ClientStorageService;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.bulkop.BulkWriteParam;
import com.zoho.zos.sdk.application.bulkop.ElementStorageService;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONObject;

public class ElementBulkWriteApi extends BulkWriteApi<ZOSElement> {

  private ZOSContainer zosContainer;

  public ElementBulkWriteApi(BulkWriteParam bulkWriteParam) throws ZOSException {
    super(bulkWriteParam);
    this.partitionId = 0;
  }

  @Override
  public ZOSElement createEntity(JSONObject currentEntity) throws StratusException, ZOSException {
    ZOSElement currentElement = ClientStorageService.instance().createElement(currentEntity, false);
    ZOSContainer currentContainer = currentElement.getContainer();
    // The first element created fixes the session container, and later elements are checked
    // against it.
    if (zosContainer == null) {
      zosContainer = currentContainer;
    }
    // The bucket is looked up by the container's bucket name and compared with the session bucket
    // inside setStreamForWrite.
    ZOSBucket currentBucket = bucketService.lookupByName(currentContainer.getBucketName());
    currentElement.setPartitionId(partitionId);
    // A mismatched name or version rolls back the open block and throws, so no stream is opened
    // for this element.
    if (zosContainer.getContainerName().equals(currentContainer.getContainerName()) && zosContainer.getVersionId().equals(currentContainer.getVersionId())) {
      setStreamForWrite(currentElement, currentEntity, currentBucket);
      return currentElement;
    }
    else {
      LOG.severe(() -> "Container name mismatch calling rollback");
      rollback();
      throw new StratusException(String.format("Container is mismatched, source [%s] , target [%s]", zosContainer, currentContainer));
    }
  }

  @Override
  protected void commitSuccessfullyWrittenFiles() throws StratusException {
    if (!entitiesWritten.isEmpty()) {
      ContainerElementTxnWrapper txnWrapper = ComponentRegistry.resolve(ContainerElementTxnWrapper.class);
      ContainerService containerService = ComponentRegistry.resolve(ContainerService.class);
      try {
        txnWrapper.addContainerElements(new ArrayList<>(entitiesWritten.values()));
        // Grid id is the block id prefix up to and including the first ':'
        String newGridId = currentBlockID.split(":")[0]+":";
        // For example, a block id A:B gives A:. Only a changed prefix updates the container, and
        // the bucket grid then receives the full block id.
        if(!newGridId.equals(zosContainer.getGrid())) {
          zosContainer.setGrid(newGridId);
          zosContainer.setUpdatedAt(System.currentTimeMillis());
          containerService.updateContainer(zosContainer);
          bucketService.updateBucketGrid(zosBucket, currentBlockID);
        }
      } catch (StratusException e) {
        LOG.log(Level.SEVERE, "Element Meta Persistence failed and rollback failed for all the written files", e);
        throw new StratusException("Element Meta Persistence failed and rollback failed for all the written files");
      }
    }

  }

  @Override
  protected void setOutputStream(ZOSElement zosElement, JSONObject inputEntity) throws StorageException {
    // The storage service is given the shared store and this session, and the stream it returns is
    // kept on the element.
    ElementStorageService storageService = new ElementStorageService(zosElement, inputEntity, dfsStore, this);
    ZOSOutputStream out = storageService.store(configurationService.getEarRefreshToken());
    zosElement.setElementData(out);
  }

}
