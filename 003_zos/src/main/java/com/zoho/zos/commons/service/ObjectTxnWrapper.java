/*
 * Declares object writes. It covers add and update, and removal of an object, of its latest
 * version, of a list, by prefix or of a whole bucket. It also covers user metadata, TTL changes,
 * renaming, soft delete by dataspace and id, and trash operations. trashExpired and emptyTrash
 * declare plain Exception, and the rest declare StratusException.
 */
package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.UserMetadataAction;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.StratusException;

import java.util.List;

public interface ObjectTxnWrapper {

    void add(ZOSObject object) throws StratusException;

    void remove(ZOSObject object) throws StratusException;

    void removeLatestVersion(ZOSObject object) throws StratusException;

    void update(ZOSObject object) throws StratusException;

    void addUserMetadata(long objectId, String metaObject) throws StratusException;

    /**
     * Takes a UserMetadataAction rather than the metadata string that
     * ObjectService.updateUserMetadata takes.
     */
    void updateUserMetadata(ZOSObject zosObject, UserMetadataAction action) throws StratusException;

    void removeAllByBucket(ZOSBucket zosBucket) throws StratusException;

    void setTTL(ZOSBucket zosBucket, List<ZOSObject> zosObjects, long ttl) throws StratusException;

    void updateTTL(ZOSBucket bucket, List<ZOSObject> zosObjects, long ttl) throws StratusException ;

    void resetTTL(ZOSBucket zosBucket, List<ZOSObject> zosObjects) throws StratusException;

    void trashExpired(ZOSBucket bucket, List<ZOSObject> expired, String path, long TX_TYPE) throws Exception;

    /**
     * Adds a TX_TYPE argument that ObjectService.removeByPrefix does not take.
     */
    void removeByPrefix(ZOSBucket bucket, String path, long TX_TYPE) throws StratusException;

    void rename(ZOSBucket bucket, String source, String target) throws StratusException;

    void removeAll(ZOSBucket bucket, List<ZOSObject> removableObjects, long TX_TYPE) throws StratusException;

    /**
     * Identifies the object by dataspace name and numeric id rather than by a ZOSObject.
     */
    void softDelete(String dataSpaceName, long id) throws StratusException;

    void emptyTrash(ZOSBucket zosBucket, String prefix, List<Long> TXTypes) throws Exception;
}
