/*
 * Storage service that reuses the DFS storage behaviour for an object and store, but overrides
 * close to do nothing.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.storage.StorageException;

public class ZipStorageService extends DfsStorageService {

    public ZipStorageService(ZOSObject object, ObjectStore store) throws StorageException {
        super(object, store);
    }

    @Override
    public void close() {
        // not closing resources.
    }
}
