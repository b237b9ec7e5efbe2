/*
 * Writes one ZOSElement through the inherited DfsService with the ADD_ELEMENT operation. Once the
 * bytes are stored, it records the write results on the element and hands the element and its JSON
 * input to the bulk write API.
 */
package com.zoho.zos.sdk.application.bulkop;

import com.zoho.zos.commons.entity.element.ElementOperation;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.service.impl.DfsService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.sdk.application.bulkop.write.BulkWriteApi;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ElementStorageService extends DfsService {
    private BulkWriteApi<ZOSElement> bulkWriteApi;
    private JSONObject jsonObject;
    private static final Logger LOG = Logger.getLogger(ElementStorageService.class.getName());


    public ElementStorageService(ZOSElement zosElement, JSONObject jsonObject, ObjectStore dfsStore, BulkWriteApi<ZOSElement> bulkWriteApi) {
        super(zosElement, dfsStore, ElementOperation.ADD_ELEMENT);
        this.bulkWriteApi = bulkWriteApi;
        this.jsonObject = jsonObject;
    }

    @Override
    public void handleSuccess(long contentLength, long compressedSize, String checksum) throws StorageException {
        // A size of 0 accepts any length; otherwise the sizes must match. For example, 1024
        // declared and 1000 written throws CONTENT_LENGTH_MISMATCH before any field is set or
        // handlePostCondition runs.
        if (element.getSize() != 0 && element.getSize() != contentLength) {
            throw new StorageException("Content length differs from actual bytes written", StorageException.ErrorCode.CONTENT_LENGTH_MISMATCH);
        }
        element.setSize(contentLength);
        element.setCompressedLength(compressedSize);
        element.setChecksum(checksum);
        element.setBlockId(dfsStore.getBlockId());
        // Called last, so the post-condition sees the final size, checksum and block id.
        bulkWriteApi.handlePostCondition(element, jsonObject);
    }

    /**
     * Empty body, so closing this service releases nothing itself.
     */
    @Override
    public void close() {
        //doNothing
    }
}
