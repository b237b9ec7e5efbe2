/*
 * Defines the contract for a storage backend: streamed writes and reads that each take a KMS
 * refresh token, byte-range reads, user metadata updates, access to the underlying ObjectStore,
 * and abort or close. Two default methods give implementations shared null checks for their
 * arguments.
 */
package com.zoho.zos.commons.service;

import com.zoho.stratus.util.Assert;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.commons.storage.ZOSInputStream;
import com.zoho.zos.commons.storage.ZOSOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

public interface StorageService {

    ZOSOutputStream store(String kmsRefreshToken) throws StorageException;

    ZOSInputStream fetch(String kmsRefreshToken) throws StorageException;

    InputStream fetchForRangeRead() throws StorageException;

    /**
     * Writes the bytes between start and end into the caller's stream instead of returning a
     * stream.
     */
    void rangeRead(OutputStream outputStream, long start, long end) throws StorageException;

    ObjectStore getNativeStore();

    void abort();

    void close();

    /**
     * The flag chooses whether newUserMetadata overwrites the user metadata already held.
     */
    void setUserMetadata(String newUserMetadata, boolean overwriteUserMeta);

    /**
     * Only null checks are done. The content of serviceId is not examined.
     */
    default void validateObjectAndServiceId(ZOSObject object, String serviceId) {
        Assert.notNull(object, "object can not be null");
        Assert.notNull(serviceId, "serviceId is can not be null");
    }

    /**
     * Same null checks as validateObjectAndServiceId, but for an element instead of an object.
     */
    default void validateElementAndServiceId(ZOSElement zosElement, String serviceId) {
        Assert.notNull(zosElement, "object can not be null");
        Assert.notNull(serviceId, "serviceId is can not be null");
    }
}
