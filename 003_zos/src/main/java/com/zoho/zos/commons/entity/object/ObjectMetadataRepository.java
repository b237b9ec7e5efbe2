/*
 * Persistence contract for per-object metadata strings keyed by object id, plus operations that
 * copy metadata into trash by a list of ids, a single object, its latest version, a whole bucket,
 * or a bucket key prefix. Every method can throw PersistenceException.
 */
package com.zoho.zos.commons.entity.object;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.PersistenceException;

import it.unimi.dsi.fastutil.longs.LongArrayList;

public interface ObjectMetadataRepository {

    void add(long objectId, String metadata) throws PersistenceException;

    String get(long objectId) throws PersistenceException;

    void update(long objectId, String metadata) throws PersistenceException;

    void delete(long objectId) throws PersistenceException;

    /**
     * Ids are passed as a fastutil primitive long list.
     */
    void copyAllToTrashByObjectId(LongArrayList objectIds) throws PersistenceException;

    void copyToTrash(ZOSObject object) throws PersistenceException;

    void copyLatestVersionToTrash(ZOSObject object) throws PersistenceException;

    void copyAllInBucketToTrash(ZOSBucket bucket) throws PersistenceException;

    void copyAllInBucketToTrashByPrefix(ZOSBucket bucket, String prefix) throws PersistenceException;
}
