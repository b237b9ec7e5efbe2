/*
 * Contract for storing object metadata as strings keyed by an object's primary key, with basic
 * add, get, update and delete operations. Further methods copy metadata to trash, whether by
 * object ids, for a whole bucket or for given ids within a bucket, and undo that copy by ids.
 * Every operation may throw PersistenceException.
 */
package com.zoho.zos.commons.entity.object;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.PersistenceException;

import java.util.List;
import java.util.Map;

public interface ObjectMetadataRepository {

	void add(long pk, String data) throws PersistenceException;

	String get(long pk) throws PersistenceException;

	void update(long pk, String data) throws PersistenceException;

	void delete(long pk) throws PersistenceException;

	void copyAllToTrashByObjectId(long[] ids) throws PersistenceException;
	
	void copyAllInBucketToTrash(ZOSBucket bucket) throws PersistenceException;
	
	void copyAllObjectsMetadataToTrash(ZOSBucket bucket, long[] objIds) throws PersistenceException;
	
	void undoTrashAll(long[] ids) throws PersistenceException;
	
	/**
	 * Returns a map with Long keys and String metadata values for the given objects.
	 */
	Map<Long, String> findMetadataOfObjects(List<ZOSObject> objects) throws PersistenceException;
}
