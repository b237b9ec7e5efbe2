/*
 * Declares the persistence contract for elements and for the ZOSContainerElement records that tie
 * elements to containers. It covers adding, reading, updating, renaming and moving them, and
 * trashing or deleting single items, whole containers or id batches. It also declares expiry,
 * trash and block queries. Every method declares PersistenceException; the rename and move calls
 * also declare StratusException, and countExpiredContainerElements declares plain Exception.
 * ClearTrashOperation drives the trash queries: _findTrashedBigFileElements feeds its big-file
 * purge, _findBlocksWithTrashedNormalFiles lists the blocks to walk, and _findTrashedByBlock
 * supplies each block's ids and file names.
 */
package com.zoho.zos.commons.entity.element;

import com.zoho.dfs.commons.collect.Tuple;
import com.zoho.zos.commons.DfsBlockInfo;
import com.zoho.zos.commons.entity.PurgeableEntity;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public interface ElementRepository {
	void addElement(ZOSElement element) throws PersistenceException;

	/**
	 * Takes a list of ZOSElement, while addContainerElement below takes a single
	 * ZOSContainerElement record; the two add different types.
	 */
	void addContainerElements(List<ZOSElement> newElements)
			throws PersistenceException;

	void updateElement(ZOSElement element) throws PersistenceException;

	ZOSElement getElement(ZOSContainer container, String name)
			throws PersistenceException;

	List<ZOSElement> getElements(ZOSContainer container)
			throws PersistenceException;

	List<ZOSElement> getElementsForAllContainerVersions(ZOSContainer container)
			throws PersistenceException;

	List<ZOSElement> findElementsFromAllContainerVersions(ZOSContainer container,
			List<String> objectKeys) throws PersistenceException;

	void addContainerElement(ZOSContainerElement containerElement)
			throws PersistenceException;

	/**
	 * Trash and delete share this signature: the element is named by string within the container,
	 * with a flag covering all versions and an expiredAt time.
	 */
	void trashContainerElement(ZOSContainer container, String name,
			boolean removeAllVersions, long expiredAt)
			throws PersistenceException;

	void deleteContainerElement(ZOSContainer container, String name,
			boolean removeAllVersions, long expiredAt)
			throws PersistenceException;

	void deleteContainerElements(ZOSContainer container, long[] elementIds,
			boolean removeAllVersions) throws PersistenceException;

	/**
	 * Rename and move come in pairs, one method per table named in the method; each pair takes the
	 * bucket and also declares StratusException.
	 */
	void renameElementInContainerElementsTable(ZOSBucket bucket,
			String oldName, String newName, String containerName)
					throws PersistenceException, StratusException;

	void renameElementsInElementsTable(ZOSBucket bucket, String oldName,
			String newName, String containerName) throws PersistenceException, StratusException;

	void moveElementInContainerElementsTable(ZOSBucket bucket,
			ZOSContainer sourceContainer, ZOSContainer targetContainer, ZOSElement element)
					throws PersistenceException, StratusException;

	void moveElementInElementsTable(ZOSBucket bucket,
			ZOSContainer source, ZOSContainer destination, ZOSElement element)
					throws PersistenceException, StratusException;

	void trashAllContainerElements(ZOSContainer container,
			boolean removeAllVersions, long expiredAt)
					throws PersistenceException;

	void deleteAllContainerElements(ZOSContainer container,
			boolean removeAllVersions, long expiredAt)
					throws PersistenceException;

	List<ZOSContainerElement> getContainerElements(ZOSContainer container)
			throws PersistenceException;

	ZOSContainerElement getContainerElement(ZOSContainer container, String name)
			throws PersistenceException;

	void updateContainerElement(ZOSContainerElement containerElement)
			throws PersistenceException;

	long _countExpired(ZOSBucket bucket, ZOSContainer container)
			throws PersistenceException;

	/**
	 * Returns int and throws plain Exception, unlike _countExpired above, which returns long and
	 * throws only PersistenceException; callers must catch Exception.
	 */
	int countExpiredContainerElements(ZOSBucket bucket,
			ZOSContainer container, long timestamp) throws Exception;

	/**
	 * _findExpired takes only a limit, while findExpiredContainerElements also takes a timestamp
	 * ahead of the limit.
	 */
	List<ZOSContainerElement> _findExpired(ZOSBucket bucket,
			ZOSContainer container, int limit) throws PersistenceException;

	List<ZOSContainerElement> findExpiredContainerElements(ZOSBucket bucket,
			ZOSContainer container, long timestamp, int limit)
					throws PersistenceException;

	/**
	 * The trash variants take a timestamp alongside the ids; the matching delete variants below
	 * take ids only.
	 */
	void trashExpiredContainerElements(ZOSContainer container,
			long[] primaryKeys, long timestamp) throws PersistenceException;

	void trashExpiredElements(ZOSContainer container, long[] elementIds,
			long timestamp) throws PersistenceException;

	void deleteExpiredContainerElements(ZOSContainer container,
			long[] primaryKeys) throws PersistenceException;

	void deleteExpiredElements(ZOSContainer container, long[] elementIds)
			throws PersistenceException;

	List<DfsBlockInfo> _findBlocksWithTrashedNormalFiles(ZOSBucket bucket, long timestamp) throws PersistenceException;

	/**
	 * ClearTrashOperation reads each tuple's first value as the primary key it passes to
	 * emptyTrash. It reads the second as the file name that it joins to the block directory and
	 * deletes from the block's store.
	 */
	List<Tuple<Long, String>> _findTrashedByBlock(ZOSBucket bucket, String blockName, long timestamp) throws PersistenceException;

	/**
	 * ClearTrashOperation passes the returned entities straight to its inherited purgeInBatches.
	 */
	List<PurgeableEntity> _findTrashedBigFileElements(ZOSBucket bucket, long timestamp) throws PersistenceException;

	void deleteAllElementsFromTrash(ZOSBucket bucket, long[] elementIds)
			throws PersistenceException;

	long _countExpiredContainerElements(ZOSBucket bucket, long timestamp)
			throws PersistenceException;

	List<ZOSContainerElement> _findExpiredContainerElements(
			ZOSBucket bucket, long timestamp, int limit)
					throws PersistenceException;

	void deleteAllContainerElementsFromTrash(ZOSBucket bucket, long[] ids)
			throws PersistenceException;

	void removeBigFileElementsFromTrash(ZOSBucket bucket, long[] ids) throws PersistenceException;

	/**
	 * Per-container trash counts are keyed by String here and by Long in
	 * _countTrashedContainerElementsByContainer below.
	 */
	Map<String, Long> _countTrashedElementsByContainer(ZOSBucket bucket) throws PersistenceException;

	Map<Long, Long> _countTrashedContainerElementsByContainer(ZOSBucket bucket) throws PersistenceException;

	List<ZOSObject> findBigFiles(ZOSBucket bucket) throws PersistenceException;

	List<ZOSObject> findBigFilesInTrash(ZOSBucket bucket) throws PersistenceException;

	int countTrashedElementsInBlock(String blockId, ZOSBucket bucket) throws PersistenceException;

	int countElementsInBlock(String blockId) throws PersistenceException;

	int countContainer(ZOSBucket bucket, String containerTableName) throws PersistenceException;

	/**
	 * The return type is the concrete HashSet rather than Set, so implementations must return a
	 * HashSet or a subclass.
	 */
	HashSet<DfsBlockInfo> findBlockIdsForNormalFiles(ZOSBucket bucket) throws PersistenceException;

	/**
	 * startIndex precedes range, as in findElementIdsInTrashForBlock (findElementsBatch likewise takes
	 * offset before limit); both are ints, so swapping them still compiles.
	 */
	List<ZOSObject> findElementsInBlock(String block, ZOSBucket bucket, int startIndex, int range) throws PersistenceException;

	/**
	 * Returns ids as a long[], the form clearTrash and deleteAllElements take, so results can be
	 * passed straight on.
	 */
	long[] findElementIdsInTrashForBlock(ZOSBucket bucket, String blockId, int startIndex, int range) throws PersistenceException;

	void clearTrash(ZOSBucket bucket, long[] elementIds) throws PersistenceException;

	void deleteAllElements(ZOSBucket bucket, long[] elementIds) throws PersistenceException;

	int findExpiredElementsCountInBucket(long bucketId, long expiryTime) throws PersistenceException;

	List<ZOSElement> findElements(ZOSBucket bucket, ZOSContainer container, List<String> elementNames) throws PersistenceException;

	int countMappings(ZOSContainer sourceContainer, long[] elementIds) throws PersistenceException;

	/**
	 * Takes a limit but no offset, unlike findElementsBatch.
	 */
	void deleteMappings(ZOSContainer container, long[] elementIds, int limit) throws PersistenceException;
	
	int countElementsInContainer(ZOSContainer container) throws PersistenceException;

	long[] findElementsBatch(ZOSContainer container, int offset, int limit) throws PersistenceException;

	void renameContainerInContainerElementsTable(long[] primaryKeys,
                                                 String newContainerName) throws PersistenceException;

	/**
	 * Unlike the container-elements variant above, this one also takes an updatedAt time.
	 */
	void renameContainerInElementsTable(long[] primaryKeys,
                                        String newContainerName, long updatedAt) throws PersistenceException;
	
	public long[] findExpiredElementsInBucket(long bucketId, long expiryTime, int limit) throws PersistenceException;

	int countMappingsForElementIds(long[] elementIds) throws PersistenceException;

	/**
	 * Takes a limit with the element ids, while countMappingsForElementIds takes none, so a caller
	 * can count first and then fetch in bounded slices.
	 */
	List<ZOSContainerElement> fetchMappingsForElementIds(long[] elementIds, int limit) throws PersistenceException;

    void updateTTL(ZOSContainerElement containerElement, long timestamp) throws PersistenceException ;
	
	/**
	 * Takes two separate lists within one container: prefixes and exact element names.
	 */
	public List<ZOSElement> findAllByPrefixAndElementNames(ZOSContainer container, List<String> prefixes, List<String> elementNames) throws PersistenceException ;

}
