/*
 * Declares per-bucket operations for adding, updating, renaming, TTL handling, trashing and
 * removing objects. Every method returns void, and none of them finds or lists objects.
 */
package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ObjectInfo;
import com.zoho.zos.commons.entity.object.UserMetadataAction;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.StratusException;

import java.util.List;

/**
 * Mirrors much of ObjectService, but some signatures differ. In particular, removeByPrefix takes
 * resolved ids instead of a prefix.
 */
public interface ObjectTxnWrapper
{
	void add(ZOSObject objectVo) throws StratusException;

	void add(List<ZOSObject> objectVos) throws StratusException;

	void addUserMetadata(long objectId, String userMetaData) throws StratusException;

	/**
	 * Takes only ids, with no bucket or key name, unlike ObjectService.remove.
	 */
	void remove(long[] oids) throws StratusException;

	void removeAllByBucket(ZOSBucket bucketVo) throws StratusException;

	/**
	 * The deletion time is supplied by the caller as a long.
	 */
	void removeAll(ZOSBucket bucket, List<ZOSObject> deletableObjects,long deletedAt) throws StratusException;

	/**
	 * The prefix matches are given as an id array, not as a prefix string.
	 */
	void removeByPrefix(ZOSBucket bucketVo, long[] oids) throws StratusException;

	void rename(ZOSBucket bucketVo, String oldName, String newName) throws StratusException;

	void renameByPrefix(ZOSBucket bucketVo, String prevPrefix, String newPrefix) throws StratusException;

	/**
	 * The long parameter is named deleteEpoch here and ttlInSeconds or ttl in the other TTL
	 * methods. Java binds implementations only by parameter type, so those names do not constrain
	 * implementers.
	 */
	void setTTL(ZOSBucket bucketVo, List<ZOSObject> objects, long deleteEpoch) throws StratusException;

	void setTTLByPrefix(ZOSBucket bucketVo, String prefix, long ttlInSeconds) throws StratusException;

	void updateTTL(ZOSBucket bucketVo, List<ZOSObject> objectVos, long ttl) throws StratusException;

	void updateTTLByPrefix(ZOSBucket bucket, String prefix, long ttl) throws StratusException;

	void resetTTL(ZOSBucket bucketVo, List<ZOSObject> objects) throws StratusException;

	void resetTTLByPrefix(ZOSBucket bucketVo, String prefix) throws StratusException;

	void update(ZOSObject objectVo) throws StratusException;

	/**
	 * Takes a UserMetadataAction, whereas ObjectService passes the new attribute as a String.
	 */
	void updateUserMetadata(ZOSObject object, UserMetadataAction userMetaAction) throws StratusException;

	/**
	 * Acts on one object, identified by bucket name and a single long id.
	 */
	void softDelete(String bucketName, long objectId) throws StratusException;

	/**
	 * trashExpired and emptyTrash declare plain Exception.
	 */
	void trashExpired(ZOSBucket bucketVo, List<ZOSObject> objects, String dataspace, long expiredAsOf) throws Exception;

	/**
	 * Ids come as a long array here, with no partition flag or batch size, unlike
	 * ObjectService.emptyTrash.
	 */
	void emptyTrash(ZOSBucket bucket, String targetDataspace, long[] primaryIds) throws Exception;

	void removeObjects(ZOSBucket bucketVo, List<ObjectInfo> objectInfos) throws StratusException;

	/**
	 * Takes full ZOSObject instances rather than ObjectInfo entries.
	 */
	void undoTrash(ZOSBucket bucketVo, List<ZOSObject> trashedObjects) throws StratusException;

	/**
	 * Has the same parameter shape as ObjectService.deleteByPrimaryKeys.
	 */
	void deleteByPrimaryKeys(ZOSBucket bucketVo, List<Long> objectIds) throws StratusException;
}
