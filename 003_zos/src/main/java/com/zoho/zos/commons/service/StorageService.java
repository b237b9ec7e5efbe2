/*
 * Declares a store addressed by object name. store yields a ZOSOutputStream and fetch yields a
 * ZOSInputStream, both may throw StorageException, and getNativeStore exposes the ObjectStore
 * behind it.
 */
package com.zoho.zos.commons.service;

import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.commons.storage.ZOSInputStream;
import com.zoho.zos.commons.storage.ZOSOutputStream;

public interface StorageService {

    ZOSOutputStream store(final String objectName) throws StorageException;

    ZOSInputStream fetch(final String objectName) throws StorageException;

    ObjectStore getNativeStore();

    void abort();

    void close();

    void setUserMetadata(String key, boolean isEncrypted);

}
