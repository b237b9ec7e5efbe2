/*
 * Declares the storage contract for object records: adding them, looking them up by key, version,
 * prefix, schema, resource id or block, listing them, renaming, setting or resetting TTL, moving
 * them to trash, and deleting or purging them, with every operation able to fail with
 * PersistenceException. Lookups take a ZOSBucket or a bucket name plus keys, version ids,
 * prefixes, startRow/maxRows windows and epoch-millisecond cutoffs. Methods that return long[] ids
 * have the same type as the id arrays that the trash, delete and clearTrash methods take, so one
 * call's output can be passed to another.
 */
package com.zoho.zos.commons.entity.object;

import com.zoho.dfs.commons.collect.Tuple;
import com.zoho.stratus.bridge.ObjectVersion;
import com.zoho.zos.commons.DfsBlockInfo;
import com.zoho.zos.commons.entity.PurgeableEntity;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.vo.BlockObjectsVO;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public interface ObjectRepository {

    /**
     * The three add variants take a single object, a list, or a list whose parameter name says its
     * objects are distinct.
     */
    public void add(ZOSObject zosObject) throws PersistenceException;

    public void add(List<ZOSObject> objects) throws PersistenceException;

    public void addAll(List<ZOSObject> distinctObjects) throws PersistenceException;

    /**
     * Returns an ObjectExistenceSummary rather than a plain boolean; the overload below also takes
     * a versionId, while _exists takes bucket and object keys and returns only true or false.
     */
    public ObjectExistenceSummary exists(String bucketName, String name) throws PersistenceException;

    public boolean _exists(String bucketKey, String objectKey) throws PersistenceException;

    public ObjectExistenceSummary exists(String bucketName, String name, String versionId) throws PersistenceException;

    /**
     * Both the fetchSpecifiedVersion flag and a versionId are passed, along with a dataspace
     * string that no other lookup here takes.
     */
    public ZOSObject find(ZOSBucket bucket, String objectKey, boolean fetchSpecifiedVersion, String versionId,
                          String dataspace) throws PersistenceException;

    /**
     * Yields primitive ids of the same long[] type that copyToTrash, deleteAll and
     * deleteAllObjects accept.
     */
    public long[] findObjectIds(ZOSBucket bucket, String key, String version) throws PersistenceException;

    public ZOSObject findByBucket(ZOSBucket bucket, String objectKey, String version) throws PersistenceException;

    public ZOSObject findByResourceId(String bucketGuid, String resourceId) throws PersistenceException;

    /**
     * This overload caps results with a single limit; most list methods below instead take a
     * startRow/maxRows window.
     */
    public List<ZOSObject> findAll(ZOSBucket bucket, int limit) throws PersistenceException;

    public List<ZOSObject> findObjectVersions(ZOSBucket bucket, List<ObjectInfo> objectInfos, int startRow,
                                              int maxRows) throws PersistenceException;

    /**
     * beforeEpochMilli is a time cutoff in epoch milliseconds, and isAscendingSort chooses the
     * order of the returned rows.
     */
    public List<ZOSObject> findAll(ZOSBucket bucket, String startsWith, int startRow, int maxRows, long beforeEpochMilli,
                                   boolean isAscendingSort) throws PersistenceException;

    /**
     * Same window, cutoff and sort parameters as the findAll above, plus includeTTL.
     */
    public List<ZOSObject> findAllByPrefix(ZOSBucket bucket, String prefix, int startRow, int maxRows, long beforeEpochMilli, boolean isAscendingSort, boolean includeTTL) throws PersistenceException;

    public List<ZOSObject> findAll(ZOSBucket bucket, ListObjectsParams params, int maxRows) throws PersistenceException;

    public List<ZOSObject> findAllBySchema(String schemaName, ZOSBucket bucket, String prefix, int startRow,
                                           int maxRows) throws PersistenceException;

    public List<ZOSObjectSummary> findAllSummaries(ZOSBucket bucket, String startsWith, int startRow, int maxRows,
                                                   long beforeEpochMilli) throws PersistenceException;

    public ZOSObject findBySchema(String schemaName, String bucketName, String objectKey, boolean fetchSpecifiedVersion,
                                  String versionId) throws PersistenceException;

    public ZOSObject findOrNull(ZOSBucket bucket, String key) throws PersistenceException;

    public List<VersionSummary> findVersionSummaries(ZOSBucket bucket, String key, int startRow, int maxRows,
                                                     long beforeEpochMilli) throws PersistenceException;

    /**
     * Results come grouped into BlockObjectsVO values instead of a flat list of objects.
     */
    public List<BlockObjectsVO> _findDeletedObjectsGroupedByBucketId(long beforeEpochMillis) throws PersistenceException;

    public List<Long> _findByTTLInterval(long beforeEpoch) throws PersistenceException;

    public List<ZOSObjectSummary> listVersions(ZOSObject zosObject) throws PersistenceException;

    public void remove(ZOSObject zosObject) throws PersistenceException;

    public void removeAll(ZOSBucket bucket) throws PersistenceException;

    /**
     * The three removeAll overloads select by bucket, by object list with deletedAt, or by bucket plus
     * object list with deletedAt.
     */
    public void removeAll(List<ZOSObject> objects, long deletedAt) throws PersistenceException;

    public void removeAll(ZOSBucket bucket, List<ZOSObject> objectsToBePurged, long deletedAt) throws PersistenceException;

    public void removeLatestVersion(ZOSObject zosObject) throws PersistenceException;

    /**
     * Selects by bucket name and resource id strings rather than by ZOSBucket and ZOSObject
     * entities.
     */
    public void purgeAll(String bucketName, List<String> resourceIds) throws PersistenceException;

    /**
     * Each removal method in this group takes a deletedAt timestamp supplied by the caller.
     */
    public void removeByPrimaryKeys(List<Long> primaryKeys, long deletedAt) throws PersistenceException;

    public void removeByPrefix(ZOSBucket bucket, String prefix, long deletedAt) throws PersistenceException;

    public void rename(ZOSBucket bucket, String sourceKey, String destKey) throws PersistenceException;

    /**
     * Takes both prefixes and also an explicit list of object keys, limited by a time cutoff.
     */
    public void renameByPrefix(ZOSBucket bucket, String oldPrefix, String newPrefix, List<String> objectKeys, long beforeEpochMilli) throws PersistenceException;

    /**
     * setTTL and updateTTL both take a ttl value, while resetTTL below takes none.
     */
    public void setTTL(ZOSBucket bucket, List<ZOSObject> objects, long ttl) throws PersistenceException;

    public void updateTTL(ZOSBucket bucket, List<ZOSObject> objects, long ttl) throws PersistenceException;

    public void resetTTL(ZOSBucket bucket, List<ZOSObject> objects) throws PersistenceException;

    public void update(ZOSObject obj) throws PersistenceException;

    /**
     * The copy-to-trash methods select by an id array, a whole bucket, one id within a named
     * bucket, or a bucket together with ids.
     */
    public void copyToTrash(long[] primaryKeys) throws PersistenceException;

    public void copyAllToTrash(ZOSBucket bucket) throws PersistenceException;

    public void copyToTrashById(String bucketName, long objectId) throws PersistenceException;

    public void copyAllObjectsToTrash(ZOSBucket bucket, long[] objectIDs) throws PersistenceException;

    /**
     * Unlike the other deletes, this one returns an int.
     */
    public int deleteAll(long[] objectIds) throws PersistenceException;

    public void deleteAllByBucket(ZOSBucket bucket) throws PersistenceException;

    public void deleteByObjectId(String bucketName, long objectId) throws PersistenceException;

    public void deleteAllObjects(ZOSBucket bucket, long[] objectIDs) throws PersistenceException;

    /**
     * The expiry pair differs in output: _countExpired returns a long count and _findExpired
     * returns up to limit objects.
     */
    public long _countExpired(ZOSBucket bucket, long expiredBefore) throws PersistenceException;

    public List<ZOSObject> _findExpired(ZOSBucket zosBucket, long expiredBefore, int limit) throws PersistenceException;

    /**
     * Takes a batch of ids and an expiredAt timestamp; the deleteAll overload below takes the same
     * bucket name and id batch without a timestamp.
     */
    public void trashExpired(String bucketName, long[] objectIdsBatch, long expiredAt) throws PersistenceException;

    public void deleteAll(String bucketName, long[] objectIdsBatch) throws PersistenceException;

    /**
     * Each Tuple pairs a Long with a String for an object trashed before the cutoff in the given
     * block.
     */
    public List<Tuple<Long, String>> _findTrashedByBlock(ZOSBucket bucket, String blockId, long trashedBefore)
            throws PersistenceException;

    public long[] findObjectIdsInTrashForBlock(ZOSBucket bucket, String blockId, int startRow, int maxRows)
            throws PersistenceException;

    public void clearTrash(ZOSBucket bucket, long[] objectArray) throws PersistenceException;

    public List<DfsBlockInfo> _findBlocksWithTrashedNormalFiles(ZOSBucket bucket, long trashedBefore) throws PersistenceException;

    public List<PurgeableEntity> _findTrashedBigFileObjects(ZOSBucket bucket, long trashedBefore) throws PersistenceException;

    public List<ZOSObject> findBigFileObjectsInBucket(ZOSBucket bucket) throws PersistenceException;

    public List<ZOSObject> findBigFileObjectsInTrash(ZOSBucket bucket) throws PersistenceException;

    /**
     * Takes no bucket argument and returns counts keyed by string.
     */
    public Map<String, Long> _countTrashed() throws PersistenceException;

    /**
     * Declared without public, yet interface methods are implicitly public, so these are as
     * visible as the ones above.
     */
    List<ZOSObject> findObjectsByKeys(ZOSBucket bucket, List<String> keys) throws PersistenceException;

    List<ZOSObject> findAllTrashed(String bucketName, List<ObjectInfo> objectInfos) throws PersistenceException;

    List<ZOSObject> findObjectsByPrefix(String bucketName, int startRow, int maxRows, long entityOperationTime, List<String> prefixes) throws PersistenceException;

    List<ZOSObject> findObjects(String bucketName, int startCount, int maxCount, long beforeEpochMillis, List<ObjectVersion> versions) throws PersistenceException;

    List<ZOSObject> findObjectsInBlock(String blockId, ZOSBucket bucket, int startRow, int maxRows) throws PersistenceException;

    int countObjectsInBlock(String blockId) throws PersistenceException;

    int countTrashedObjectsInBlock(String blockId, ZOSBucket bucket) throws PersistenceException;

    List<ZOSObject> findObjects(ZOSBucket bucket, List<ObjectInfo> objectInfos) throws PersistenceException;

    List<ZOSObject> findAllByPrefixesAndKeys(ZOSBucket bucket, int startRow, int maxRows, long beforeEpochMilli, List<String> prefixes, List<String> keys) throws PersistenceException;

    /**
     * Returns a HashSet, so each DfsBlockInfo appears at most once by its equals.
     */
    HashSet<DfsBlockInfo> findBlockIds(ZOSBucket bucket) throws PersistenceException;

    HashSet<DfsBlockInfo> findBlockIdsInTrash(ZOSBucket bucket) throws PersistenceException;
}
