/*
 * Declares object operations within a bucket. It covers find and existence checks by bucket name
 * and key with an optional version, add, update and remove, and paged listings. It also covers
 * user metadata kept as a string per object id, TTL changes on lists of objects, renaming, removal
 * by prefix and trash emptying. Most methods throw StratusException. checkObjectExists and
 * isValidKeyName declare no checked exception, and emptyTrash declares plain Exception.
 */
package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.VersionSummary;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.entity.object.ZOSObjectSummary;
import com.zoho.zos.commons.exceptions.StratusException;

import java.util.List;

public interface ObjectService {

    ZOSObject find(String bucketName, String key, String version) throws StratusException;

    void add(ZOSObject object) throws StratusException;

    void remove(ZOSObject object) throws StratusException;

    void update(ZOSObject object) throws StratusException;

    boolean exists(String bucketName, String key, String version) throws StratusException;

    /**
     * Same check without a version argument.
     */
    boolean exists(String bucketName, String key) throws StratusException;

    /**
     * The startsFrom, limit, offset and keyword arguments page the summaries, and keyword is a
     * long.
     */
    List<ZOSObjectSummary> findAllSummariesByBucket(ZOSBucket zosBucket, String startsFrom, final int limit, final int offset, long keyword) throws StratusException;

    /**
     * Here startAfter is an int, whereas findAllByBucket takes it as a String.
     */
    List<VersionSummary> findVersionsForKey(ZOSBucket bucket, String key, int startAfter, int limit, long keyword) throws StratusException;

    void removeAllByBucket(final ZOSBucket bucket) throws StratusException;

    void addUserMetadata(long objectId, String metaObject) throws StratusException;

    /**
     * Takes the whole ZOSObject, while addUserMetadata takes only its id. ObjectTxnWrapper's
     * version takes a UserMetadataAction instead of the string.
     */
    void updateUserMetadata(ZOSObject zosObject, String metaObject) throws StratusException;

    List<ZOSObjectSummary> findSummaryByObject(final ZOSObject object) throws StratusException;

    /**
     * Unlike both exists overloads, declares no checked exception.
     */
    boolean checkObjectExists(final String bucketName, final String key);

    boolean isValidKeyName(String key);

    List<ZOSObject> findAllByBucket(final ZOSBucket bucket, final String startAfter, final int limit, final int offset, long keyword) throws StratusException;

    void removeByPrefix(final ZOSBucket bucket, final String prefix) throws StratusException;

    String findUserMetaByObjectId(final Long objectId) throws StratusException;

    /**
     * setTTL and updateTTL share one signature, while resetTTL below takes no ttl.
     */
    void setTTL(ZOSBucket zosBucket, List<ZOSObject> zosObjects, final long ttl) throws StratusException;

    void updateTTL(ZOSBucket bucket, List<ZOSObject> zosObjects, long ttl) throws StratusException ;

    void resetTTL(ZOSBucket zosBucket, final List<ZOSObject> zosObjects) throws StratusException;

    void setTTLOrRemoveNow(ZOSBucket zosBucket, List<ZOSObject> zosObjects, final long ttl) throws StratusException;

    void rename(ZOSBucket bucket, String source, String target) throws  StratusException;

    Long generateId() throws StratusException;

    /**
     * Takes a dataspace name before the bucket name, like BucketService.getFromDataspace.
     */
    ZOSObject findInDataspace(String dataSpaceName, String bucketName, String key, String versionId) throws StratusException;

    void emptyTrash(ZOSBucket bucket, String prefix, List<Long> TXTypes, boolean isNative, int maxReturnCount) throws Exception;

}
