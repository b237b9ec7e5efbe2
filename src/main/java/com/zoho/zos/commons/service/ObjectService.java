/*
 * Declares operations on objects held in a bucket: adding and updating, finding and paging through
 * listings, renaming, setting TTLs, trashing, removing, handling user metadata and evicting cache
 * entries. Most calls identify the bucket with a ZOSBucket, but some take the bucket name as a
 * String. Batches are passed as lists of ZOSObject or ObjectInfo. Lookups return ZOSObject,
 * summary or version records.
 */
package com.zoho.zos.commons.service;

import com.zoho.stratus.bridge.ObjectVersion;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ListObjectsParams;
import com.zoho.zos.commons.entity.object.ObjectInfo;
import com.zoho.zos.commons.entity.object.VersionSummary;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.entity.object.ZOSObjectSummary;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;

import java.util.List;
import java.util.Map;

/**
 * Object lookup, listing, TTL, trash, metadata and cache operations for bucket objects. Most
 * methods declare StratusException. The exceptions are listed at their declarations.
 */
public interface ObjectService
{
	void add(ZOSObject objectVo) throws StratusException;

	/**
	 * Batch form of add. The single and list overloads declare the same exception.
	 */
	void add(List<ZOSObject> objectVos) throws StratusException;

	void addUserMetadata(long objectId, String userMetaData) throws StratusException;

	/**
	 * Unlike the exists overloads, this method and isValidKeyName declare no checked exception.
	 */
	boolean checkObjectExists(String bucketName, String key);

	boolean exists(String bucketName, String objectName) throws StratusException;

	/**
	 * Adds a versionId to the two-argument exists.
	 */
	boolean exists(String bucketName, String key, String versionId) throws StratusException;

	ZOSObject find(ZOSBucket bucket, String key, String versionId) throws StratusException;

	/**
	 * Returns ids as a primitive long array, the same type that remove takes, so the result of one
	 * can be passed to the other.
	 */
	long[] findObjectIds(ZOSBucket bucket, String key, String versionId) throws StratusException;

	ZOSObject findByResourceId(String bucketGuid, String resourceId) throws StratusException;

	List<ZOSObject> findObjects(ZOSBucket bucket, List<ObjectInfo> objectInfos) throws StratusException;

	/**
	 * startIndex, maxKeys and lastEpoch page through results. prefixes and objectNames together select
	 * the objects returned.
	 */
	List<ZOSObject> findAllByPrefixesAndKeys(ZOSBucket bucket, int startIndex, int maxKeys, long lastEpoch, List<String> prefixes,
			List<String> objectNames) throws StratusException;

	ZOSObject findInDataspace(ZOSBucket bucket, String key, String versionId, String dataspaceId) throws StratusException;

	/**
	 * Paging here uses an index, a key count and a timestamp cutoff, plus a sort-direction flag.
	 */
	List<ZOSObject> findAllByBucket(ZOSBucket bucket, String prefix, int startIndex, int numberOfKeys, long beforeTimeStamp, boolean isAscendingSort)
			throws StratusException;

	/**
	 * Takes its listing options bundled in ListObjectsParams, with totalKeys passed separately.
	 */
	List<ZOSObject> findAllByBucket(ZOSBucket bucket, ListObjectsParams listObjectsParams, int totalKeys) throws StratusException;

	/**
	 * Takes the same paging arguments as the first findAllByBucket but has no sort flag, and
	 * returns summaries instead of full objects.
	 */
	List<ZOSObjectSummary> findAllSummariesByBucket(ZOSBucket bucket, String prefix, int startIndex, int numberOfKeys, long beforeTimeStamp) throws StratusException;

	List<ZOSObjectSummary> findSummaryByObject(ZOSObject object) throws StratusException;

	/**
	 * The id is a boxed Long, so the type admits null.
	 */
	String findUserMetaByObjectId(Long objectId) throws StratusException;

	Map<Long, String> findUserMetadataForObjects(List<ZOSObject> objectVos) throws StratusException;

	/**
	 * Pages through the versions of a single key with the same index, count and timestamp
	 * arguments as the bucket listings.
	 */
	List<VersionSummary> findVersionsForKey(ZOSBucket bucket, String key, int startIndex, int numberOfKeys, long beforeTimeStamp) throws StratusException;

	/**
	 * Returns a boxed Long.
	 */
	Long generateId() throws StratusException;

	boolean isValidKeyName(String keyName);

	/**
	 * Needs the bucket name, the key name and the id array together.
	 */
	void remove(String bucketName, String keyName, long[] oids) throws StratusException;

	void removeAllByBucket(ZOSBucket bucket) throws StratusException;

	void removeByPrefix(ZOSBucket bucket, String prefix) throws StratusException;

	void removeObjects(ZOSBucket bucket, List<ObjectInfo> objectInfos) throws StratusException;

	void rename(ZOSBucket bucket, String key, String newKey) throws StratusException;

	void renameByPrefix(ZOSBucket bucket, String prefix, String newPrefix) throws StratusException;

	/**
	 * The TTL operations come in pairs, one for an explicit object list and one for a prefix, and
	 * each takes the TTL as a long.
	 */
	void setTTL(ZOSBucket bucket, List<ZOSObject> objectVos, long ttl) throws StratusException;

	void setTTLByPrefix(ZOSBucket bucket, String prefix, long ttl) throws StratusException;

	void updateTTL(ZOSBucket bucket, List<ZOSObject> objectVos, long ttl) throws StratusException;

	void updateTTLByPrefix(ZOSBucket bucket, String prefix, long ttl) throws StratusException;

	void resetTTL(ZOSBucket bucketVo, List<ZOSObject> objectVos) throws StratusException;

	void resetTTLByPrefix(ZOSBucket bucket, String prefix) throws StratusException;

	/**
	 * Exists only in a list form, with no prefix variant.
	 */
	void setTTLOrRemoveNow(ZOSBucket bucketVo, List<ZOSObject> objectVos, long ttl) throws StratusException;

	void update(ZOSObject object) throws StratusException;

	void updateUserMetadata(ZOSObject oldObject, String newAttribute) throws StratusException;

	/**
	 * This method and deleteExpiredContainerElements-style trash calls declare plain Exception.
	 * batch_size sets the chunking of the objectIds.
	 */
	void emptyTrash(ZOSBucket bucket, String targetDataspace, List<Long> objectIds, boolean partitioned, int batch_size) throws Exception;

	/**
	 * The total comes back as a primitive long, so no result can be null.
	 */
	long findSizeForAllObjects(ZOSBucket bucket, String prefix) throws StratusException;

	List<ZOSObject> findObjectsByKeys(ZOSBucket bucket, List<String> objectNames) throws StratusException;

	/**
	 * Takes ObjectInfo entries, while ObjectTxnWrapper.undoTrash takes ZOSObject, so callers
	 * bridging the two must convert.
	 */
	void undoTrash(ZOSBucket bucket, List<ObjectInfo> objectInfos) throws StratusException;

	/**
	 * Ids arrive as a List of Long here, unlike the long array that remove takes.
	 */
	void deleteByPrimaryKeys(ZOSBucket bucket, List<Long> objectVersionIds) throws StratusException;

	/**
	 * Both finders below declare PersistenceException instead of StratusException, so callers
	 * handle a different exception type.
	 */
	List<ZOSObject> findObjects(String bucketName, int startIndex, int lastIndex, long beforeTimeStamp, List<ObjectVersion> objectVersions)
			throws PersistenceException;

	/**
	 * Takes the bucket as a name String and bounds the page with startIndex and lastIndex rather
	 * than a key count.
	 */
	List<ZOSObject> findObjectsByPrefix(String bucketName, int startIndex, int lastIndex, long beforeTimeStamp, List<String> prefixes)
			throws PersistenceException;

	/**
	 * The cache eviction methods declare no checked exceptions.
	 */
	void evictAllFilesFromCache(List<ZOSObject> objectVos);

	/**
	 * Evicts by a String pattern instead of by a list of objects.
	 */
	void evictCacheByPattern(String pattern);
}
