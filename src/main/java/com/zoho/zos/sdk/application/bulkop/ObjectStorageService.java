/*
 * Writes one ZOSObject through the inherited DfsStorageService. On success it fills in the stored
 * length, compressed length, checksum and block id, then passes the object and its JSON input to
 * the bulk write API.
 */
package com.zoho.zos.sdk.application.bulkop;

import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.service.impl.DfsStorageService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.sdk.application.bulkop.write.BulkWriteApi;

import org.json.JSONObject;

public class ObjectStorageService extends DfsStorageService {
    private BulkWriteApi<ZOSObject> bulkWriteApi;
    private JSONObject inputEntity;

    public ObjectStorageService(ZOSObject object, JSONObject inputEntity, ObjectStore dfsStore, BulkWriteApi<ZOSObject> bulkWriteApi) throws StorageException {
        super(object, dfsStore);
        this.bulkWriteApi = bulkWriteApi;
        this.inputEntity = inputEntity;
    }

    @Override
    public void handleSuccess(long contentLength, long compressedSize, String checksum) throws StorageException {
        // A content length of 0 accepts any written length. A nonzero value that differs, e.g.
        // 2048 declared and 2000 written, throws before the object is changed or
        // handlePostCondition is called.
        if (object.getContentLength() != 0 && object.getContentLength() != contentLength) {
            throw new StorageException("Content length differs from actual bytes written", StorageException.ErrorCode.CONTENT_LENGTH_MISMATCH);
        }
        object.setContentLength(contentLength);
        object.setCompressedLength(compressedSize);
        object.setChecksum(checksum);
        object.setBlockId(dfsStore.getBlockId());
        bulkWriteApi.handlePostCondition(object, inputEntity);
    }

    /**
     * Empty body, so closing this service releases nothing itself.
     */
    @Override
    public void close() {
        // doNothing
    }
}
