package com.zoho.zos.commons.entity.object;

import com.zoho.dfs.commons.collect.Tuple;
import com.zoho.stratus.bridge.ObjectVersion;
import com.zoho.zos.commons.entity.PurgeableEntity;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.vo.BlockObjectsVO;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * <code>ObjectRepository</code> interface provides the persistence operations for {@link ZOSObject}s.
 */
public interface ObjectRepository
{
	/**
	 * Adds the given ZOSObject to its bucket.
	 * @param m the ZOSObject to add to bucket
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void add(ZOSObject m) throws PersistenceException;

	/**
	 * Add multiple ZOSObjects
	 * @param m List of ZOSObject to be added to the bucket
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void addAll(List<ZOSObject> m) throws PersistenceException;

	/**
	 * To check if an object exists in bucket
	 * @param guid       bucket id
	 * @param uniqueName unique resource identifier
	 * @return summary describing whether the given bucket id has an object with unique name
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public ObjectExistenceSummary exists(String guid, String uniqueName) throws PersistenceException;

	/** To check if an object exists in the given block
	 * @param blockId    block id
	 * @param uniqueName unique resource identifier
	 * @return true if the given block has an object with unique name, otherwise false
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public boolean _exists(String blockId, String uniqueName) throws PersistenceException;

	/**
	 * @param guid       bucket id
	 * @param uniqueName unique resource identifier
	 * @param fileVersionNumber File Version number to look for
	 * @return summary describing whether the given bucket id has an object with unique name and version
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public ObjectExistenceSummary exists(String guid, String uniqueName, String fileVersionNumber) throws PersistenceException;

	/**
	 * <code>find</code> gives back the object in the given bucket and block whose resource id matches with
	 * the given unique Name
	 * @param zosBucket bucket object
	 * @param zosEntityId block id
	 * @param trashed boolean denoting if it's trash or not
	 * @param uniqueName unique resource identifier
	 * @param fileVersionNumber file version, can be latest version or previous version
	 * @return the matching object
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public ZOSObject find(ZOSBucket zosBucket, String zosEntityId, boolean trashed, String uniqueName, String fileVersionNumber) throws PersistenceException;

	/**
	 * Finds an object in the given bucket and block by its unique name
	 * @param zosBucket bucket object
	 * @param blockId block id
	 * @param uniqueName unique resource identifier
	 * @return found object
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public ZOSObject findByBucket(ZOSBucket zosBucket, String blockId, String uniqueName) throws PersistenceException;

	/**
	 * Returns all latest versions of active objects in a bucket
	 * @param bucket bucket object
	 * @param versionsLimit versionLimits for a bucket
	 * @return List of objects with all latest versions
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public List<ZOSObject> findAll(ZOSBucket bucket, int versionsLimit) throws PersistenceException;

	/**
	 * Finds the versions of the given objects
	 * @param bucket bucket object
	 * @param objects objects whose versions are to be found
	 * @param length limit of records
	 * @param versionLimit version limit
	 * @return list of object versions
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public List<ZOSObject> findObjectVersions(ZOSBucket bucket, List<ObjectInfo> objects, int length, int versionLimit) throws PersistenceException;

	/**
	 * Find all latest versions of objects in the bucket in the specified offset index
	 * @param zosBucket bucket object
	 * @param blockId   block id
	 * @param start     start index of offset
	 * @param length    limit of records
	 * @param versionLimit version limit
	 * @param isTrash   false if the records are to see from live bucket and true if from the trashed bucket
	 * @return list of objects with latest versions
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public List<ZOSObject> findAll(ZOSBucket zosBucket, String blockId, int start, int length, long versionLimit, boolean isTrash) throws PersistenceException;

	/**
	 *
	 * @param schema - Schema is a fully qualified name of the particular class
	 * @param bucket - Bucket w.r.t which objects needs to be found
	 * @param blockId - block id
	 * @param start  - Starting offset from which list of objects has to be fetched
	 * @param pageSizeLimit  - Maximum number of objects to be fetched
	 * @return Returns list of objects
	 * @see #findBySchema
	 */
	public List<ZOSObject> findAllBySchema(String schema, ZOSBucket bucket, String blockId, int start, int pageSizeLimit) throws PersistenceException;
	/**
	 * @param zosBucket bucket object
	 * @param blockId blockId for the object
	 * @param start start index of object
	 * @param length limit of records
	 * @param versionId version Id
	 * @return list of latest object summaries of a bucket
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public List<ZOSObjectSummary> findAllSummaries(ZOSBucket zosBucket, String blockId, int start, int length, long versionId) throws PersistenceException;

	/**
	 * <code>findBySchema</code> method is used to find an object which has the associated schemaName
	 * @param zosEntityId block id
	 * @param schemaName - schemaName is a fully qualified name of the particular class
	 * @param uniqueName unique resource identifier
	 * @param isDeleted - boolean whether it is a trash or not
	 * @param fileVersionNumber file version
	 *  @return a specific Zohoobject
	 */
	public ZOSObject findBySchema(String zosEntityId, String schemaName, String uniqueName, boolean isDeleted, String fileVersionNumber) throws PersistenceException;

	/**
	 * <code>findOrNull</code> finds the object for a given uniquename, or null if there is none
	 * @param zosBucket bucket object
	 * @param uniqueName unique resource identifier
	 * @return the found object or null
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public ZOSObject findOrNull(ZOSBucket zosBucket, String uniqueName) throws PersistenceException;

	/**<code>findVersionSummaries</code> is a method that is used to find all the version rows which have the same resourceId as the given uniqueName
	 * @param zosBucket  bucket object
	 * @param uniqueName unique resource identifier
	 * @param offset     offset value used for pagination
	 * @param limit      limit used for pagination
	 * @param objectId   object id
	 * @return list of version summaries
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public List<VersionSummary> findVersionSummaries(ZOSBucket zosBucket, String uniqueName, int offset, int limit, long objectId) throws PersistenceException;

	/**
	 * To get all deleted objects grouped by bucket id
	 * @param currentTime current time
	 * @return list of deleted objects grouped by bucket id
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public List<BlockObjectsVO> _findDeletedObjectsGroupedByBucketId(long currentTime) throws PersistenceException;

	/** <code>_findByTTLInterval</code> is a method used to find the object ids based on the given interval
	 * @param millis interval in milliseconds
	 * @return list of object ids
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public List<Long> _findByTTLInterval(long millis) throws PersistenceException;

	/**
	 * Returns the list of ZOSObjectSummary based on the passed param
	 * @param zosObject the entity whose versions we want to retrieve
	 * @return the ZOSObjectSummary instances
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public List<ZOSObjectSummary> listVersions(ZOSObject zosObject) throws PersistenceException;

	/**
	 * Removes the passed the following object from the bucket(trash if the object is already moved to trash or erase object if the object is in live bucket)
	 * @param zosObject The entity to delete
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void remove(ZOSObject zosObject) throws PersistenceException;

	/**
	 * Removes all objects of the given bucket
	 * @param zosBucket the bucket whose objects are removed
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void removeAll(ZOSBucket zosBucket) throws PersistenceException;

	/**
	 * Removes the objects and their properties and associations
	 * @param files The entities to delete
	 * @param version version of the file
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void removeAll(List<ZOSObject> files, long version) throws PersistenceException;

	/**
	 * Overload of removeAll(List, long) that also takes the bucket; the files and version mean the
	 * same as there.
	 */
	public void removeAll(ZOSBucket zosBucket, List<ZOSObject> files, long version) throws PersistenceException;

	/**
	 * Removes the latest version of the following object from the bucket(trash if the object is already moved to trash or erase object if the object is in live bucket)
	 * @param zosObject The entity to delete
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void removeLatestVersion(ZOSObject zosObject) throws PersistenceException;

    /** Instead of marking as DELETED, deletes
     * @param guid the guid value of the ZOSBucket
     * @param uniqueNames the list of uniqueName's which we have to clear the data from ZOSBucket
     * @throws PersistenceException to indicate the persistence layer error
     */
    public void purgeAll(String guid, List<String> uniqueNames) throws PersistenceException;

	/**
	 * Instead of marking as DELETED, deletes
	 * @param entityIds list of the primary keys
	 * @param guid The guid of the ZOSBucket
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void removeByPrimaryKeys(List<Long> entityIds, long guid) throws PersistenceException;

	/** deletes
     * @param zosBucket containing the valid resourceId
	 * @param prefix prefix value to be removed.
	 * @param resourceId the resourceId value of the ZOSBucket
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void removeByPrefix(ZOSBucket zosBucket, String prefix, long resourceId) throws PersistenceException;


	/** Renames files or folder in a bucket.
     * @param zosBucket containing the valid resourceId
	 * @param oldResourceid previous resourceId value.
	 * @param newResourceId new resourceId value to be updated
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void rename(ZOSBucket zosBucket, String oldResourceid, String newResourceId) throws PersistenceException;


	/**
	 * Sets the Time to live for a object.
	 * @param bucket ZOSBucket which has the valid value of resourceId
	 * @param files list of ZOSObject which are updated with ttl
	 * @param ttl ttl value entered by the user
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void setTTL(ZOSBucket bucket, List<ZOSObject> files, long ttl) throws PersistenceException;

	/** Updates TTL for a object.
	 * @param bucket ZOSBucket which has the valid value of resourceId
	 * @param files list of ZOSObject which are updated with ttl
	 * @param ttl ttl value entered by the user
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void updateTTL(ZOSBucket bucket, List<ZOSObject> files, long ttl) throws PersistenceException;

	/** Resets the TTL for a object.
	 * @param bucket ZOSBucket which has the valid value of resourceId
	 * @param files list of ZOSObject whose ttl is reset
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void resetTTL(ZOSBucket bucket, List<ZOSObject> files) throws PersistenceException;

	/**
	 * Updates the given object
	 * @param m ZOSObject which matches the required condition
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void update(ZOSObject m) throws PersistenceException;

	/**
	 * Instead of marking as DELETED, moves the rows containing all versions to the trash
	 * @param m ZOSObject which matches the required condition
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void copyToTrash(ZOSObject m) throws PersistenceException;

	/**
	 * Copies all files to trash
	 * @param zosBucket the bucket whose files are copied
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void copyAllToTrash(ZOSBucket zosBucket) throws PersistenceException;

	/**
	 * Instead of marking as DELETED, moves the row by zosObjectId to the trash
	 * @param zosObjectId id of the ZOSObject
	 * @param version version of the ZOSObject
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void copyToTrashById(String zosObjectId, long version) throws PersistenceException;

	/**
	 * Instead of marking as DELETED, moves the latest version row to the trash
	 * @param m ZOSObject
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void copyLatestVersionToTrash(ZOSObject m) throws PersistenceException;

	/**
	 * Moves all files to the trash folder for the given object Ids
	 * @param bucket ZOSBucket
	 * @param objectIds object Ids
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void copyAllObjectsToTrash(ZOSBucket bucket, long[] objectIds) throws PersistenceException;

	/**
	 * Permanently (Hard delete) deletes the object
	 * @param m The entity that has to be deleted
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void deleteObject(ZOSObject m) throws PersistenceException;

	/**
	 * Permanently (Hard delete) deletes all the objects of the bucket
	 * @param bucket ZOSBucket
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void deleteAllByBucket(ZOSBucket bucket) throws PersistenceException;

	/**
	 * Permanently (Hard delete) deletes object with the given zosObjectId
	 * @param zosObjectId object id
	 * @param version version of the ZOSObject
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void deleteByObjectId(String zosObjectId, long version) throws PersistenceException;

	/**
	 * Deletes latest record matching the condition
	 * @param m The entity that has to be deleted
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void deleteLatestVersion(ZOSObject m) throws PersistenceException;

	/**
	 * Deletes all objects matching the passed object Ids
	 * @param bucket ZOSBucket
	 * @param objectIds ZOSObjects Ids
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void deleteAllObjects(ZOSBucket bucket, long[] objectIds) throws PersistenceException;

	/** <code>_countExpired</code> to find the count of the expired files belonging to a particular bucket
	 * @param zosBucket the bucket in which we want to find the expired files
	 * @param time in milliseconds
	 * @return count of expired files
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public long _countExpired(ZOSBucket zosBucket, long time) throws PersistenceException;

	/**<code>_findExpired</code> is a method which is used to find the expired items for a particular {@link ZOSBucket} in a paginated fashion
	 * @param zosBucket the bucket in which we want to find the expired files
	 * @param time pass current time here
	 * @param limit maximum number of records
	 * @return list of expired objects
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public List<ZOSObject> _findExpired(ZOSBucket zosBucket, long time, int limit) throws PersistenceException;

	/**
	 * Instead of marking as DELETED, moves the rows containing the keys of ZOSObject to the trash
	 * @param zosEntityId block Id
	 * @param keys key of the ZOSObject
	 * @param limit limit used for pagination
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void trashExpired(String zosEntityId, long[] keys, long limit) throws PersistenceException;

	/**
	 * Permanently (Hard delete) deletes the object rows containing the keys
	 * @param zosEntityId block Id
	 * @param keys key of the ZOSObject
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void deleteAll(String zosEntityId, long[] keys) throws PersistenceException;

	/**
	 * <code>_findTrashedByBlock</code>API is to find trashed objects for a specific blockId
	 * @param zosBucket bucket object
	 * @param blockId block id
	 * @param limit maximum number of records
	 * @return list of object id and name pairs
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public List<Tuple<Long, String>> _findTrashedByBlock(ZOSBucket zosBucket, String blockId, long limit) throws PersistenceException;

	/**
	 * Clear all files from the trash location
	 * @param bucket ZOSBucket
	 * @param objectIds object Ids
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public void clearTrash(ZOSBucket bucket, LongArrayList objectIds) throws PersistenceException;

	/**
	 * Offset-and-limit page of ids of trashed objects in one block. PurgeObjects calls this with
	 * the same offset every time and clears the returned ids before the next call, so each call
	 * reaches the rows that are still left.
	 */
	public List<Long> findObjectIdsInTrashForBlock(ZOSBucket bucket, String blockid, int offset, int limit) throws PersistenceException;

	/**
	 * Returns block ids, not objects, capped at limit entries; the limit is a long, unlike the int
	 * page sizes elsewhere here.
	 */
	public List<String> _findBlocksWithTrashedNormalFiles(ZOSBucket zosBucket, long limit) throws PersistenceException;

	/**
	 * Get all the trashed big file objects matching the passed bucket
	 * @param zosBucket bucket object
	 * @param limit maximum number of records
	 * @return List of PurgeableEntity
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public List<PurgeableEntity> _findTrashedBigFileObjects(ZOSBucket zosBucket, long limit) throws PersistenceException;

	/**
	 * Find all latest versions of objects which are big files in the bucket
	 * @param bucket bucket object
	 * @return list of big file objects with latest versions
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public List<ZOSObject> findBigFileObjectsInBucket(ZOSBucket bucket) throws PersistenceException;

	/**
	 * It fetches the all big file objects in trash.
	 * @param bucket bucket object
	 * @return List of ZOSObject
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public List<ZOSObject> findBigFileObjectsInTrash(ZOSBucket bucket) throws PersistenceException;

	/**
	 * Counts the trashed objects
	 * @return map of counts of trashed objects
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public Map<String, Long> _countTrashed() throws PersistenceException;

	/**
	 * Finds the objects in the bucket matching the given keys
	 * @param bucket bucket object
	 * @param keys keys of the objects
	 * @return list of entities
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public List<ZOSObject> findObjectsByKeys(ZOSBucket bucket, List<String> keys) throws PersistenceException;

	/**
	 * Find All files from Trash based on zosBucket ID
	 * @param zosEntityId - stratus bucket
	 * @param keys - keys (object ID) of the current zosBucket
	 * @return List of ZOSObjects from Trash
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public List<ZOSObject> findAllTrashed(String zosEntityId, List<ObjectInfo> keys) throws PersistenceException;


	/**
	 * Finds all the objects with given prefix.
	 * @param zosEntityId (Block Id) of the ZOSBucket which needs to be queried with limit and offset.
	 * @param offset start index number for records.
	 * @param limit number of records to fetch.
	 * @param versionLimit latest ObjectVersionId of the records.
	 * @param prefixes set of prefix values which are used to query the records.
	 * @return List of ZOSObject.
	 * @throws PersistenceException to indicate the persistence layer error.
	 */
	public List<ZOSObject> findObjectsByPrefix(String zosEntityId, int offset, int limit, long versionLimit, List<String> prefixes) throws PersistenceException;

	/**
	 * Finds all the requested objects with version ids.
	 * @param zosEntityId (Block Id) of the ZOSBucket which needs to be queried with limit and offset.
	 * @param offset start index number for records.
	 * @param limit number of records to fetch.
	 * @param versionLimit latest ObjectVersionId of the records.
	 * @param fileVersions list of files to be searched.
	 * @return List of ZOSObject.
	 * @throws PersistenceException to indicate the persistence layer error.
	 */
	public List<ZOSObject> findObjects(String zosEntityId, int offset, int limit, long versionLimit, List<ObjectVersion> fileVersions) throws PersistenceException;

	/**
	 * Finds all the objects in a blockId with limit and offset.
	 * @param zosEntityId (Block Id) of the ZOSBucket which needs to be queried with limit and offset.
	 * @param zosBucket ZosBucket to query data.
	 * @param start start index number for records.
	 * @param length number of records to fetch.
	 * @return List of ZOSObject.
	 * @throws PersistenceException to indicate the persistence layer error.
	 */
	public List<ZOSObject> findObjectsInBlock(String zosEntityId, ZOSBucket zosBucket, int start, int length) throws PersistenceException;

	/**
	 * Get count of all objects in a blockId.
	 * @param zosEntityId (Block Id) of the ZOSBucket which needs to be queried.
	 * @return outcome of the count query.
	 * @throws PersistenceException to indicate the persistence layer error.
	 */
	public int countObjectsInBlock(String zosEntityId) throws PersistenceException;

	/**
	 * Get count of all trashed objects in a blockId.
	 * @param zosEntityId (Block Id) of the ZOSBucket which needs to be queried.
	 * @param zosBucket ZosBucket to query data.
	 * @return outcome of the count query.
	 * @throws PersistenceException to indicate the persistence layer error.
	 */
	public int countTrashedObjectsInBlock(String zosEntityId, ZOSBucket zosBucket) throws PersistenceException;

	/**
	 * Fetches the list of ZOSObjects matching the given objects.
	 * @param zosBucket the ZOSBucket which is used to find the Objects.
	 * @param objects objects to be found.
	 * @return List of ZOSObject.
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public List<ZOSObject> findObjects(ZOSBucket zosBucket, List<ObjectInfo> objects) throws PersistenceException;

	/**
	 * Gets the list of ZOSObjects based on the various combinations.
	 * @param zosBucket the ZOSBucket which is used to find the Objects.
	 * @param fileVersionLimit Default versions of the objects if no versionId is specified.
	 * @param pageLimit limit for fetching records
	 * @param pageOffset offset to start the list of records to return
	 * @param prefixes prefixes which are used to query the records based on startswith.
	 * @param objectKeys string of uniqueName for the objects.
	 * @return List of ZOSObject.
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public List<ZOSObject> findAllByPrefixesAndKeys(ZOSBucket zosBucket, int fileVersionLimit, int pageLimit, long pageOffset, List<String> prefixes, List<String> objectKeys) throws PersistenceException;


	/**
	 * To get blockIds for a particular bucket.
	 * @param bucket bucket object
	 * @return set of block ids
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public HashSet<String> findBlockIds(ZOSBucket bucket) throws PersistenceException;
	/**
	 * To get all blockIds in trash for a particular bucket.
	 * @param bucket bucket object
	 * @return set of block ids
	 * @throws PersistenceException to indicate the persistence layer error
	 */
	public HashSet<String> findBlockIdsInTrash(ZOSBucket bucket) throws PersistenceException;

}
