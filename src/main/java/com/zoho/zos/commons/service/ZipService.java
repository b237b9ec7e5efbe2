/*
 * Declares zip operations on objects: submitting an extraction task for a bucket, uploading one
 * zip entry, building the key for an entry taken from a source object, and two checks that decide
 * whether an entry is disallowed.
 */
package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.entity.object.ZipObjectsPayload;
import com.zoho.zos.commons.entity.object.zip.ZipExtractTaskEntity;
import com.zoho.zos.commons.entity.object.zip.ZipObject;
import com.zoho.zos.sdk.application.exception.ZOSException;

public interface ZipService {
    void submitZipExtractTask(ZOSBucket bucket, ZipExtractTaskEntity zipExtractTaskEntity) throws ZOSException;
    void uploadZipEntry(ZipObject zipObject) throws ZOSException;
    String getZipEntryKey(ZOSObject sourceObject, ZipObjectsPayload zipEntry);
    boolean isNotAllowedByObjectHandler(ZOSObject sourceObject, ZipObjectsPayload zipEntry);

    /**
     * The top-versions setting is passed in as a raw string, and parsing it is left to the
     * implementation.
     */
    boolean isNotAllowedByZipTopVersionsCriteria(ZOSObject sourceObject, ZipObjectsPayload zipEntry, String zipTopVersions);
}
