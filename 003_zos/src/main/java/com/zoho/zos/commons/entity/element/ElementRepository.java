/*
 * Persistence contract for elements, container elements and their trash, covering add, read,
 * update, trash and delete, expiry sweeps per container, and bucket-wide trash queries. Every
 * method can fail with PersistenceException. ClearTrashOperation calls the two block queries in
 * order: first the ids of blocks holding trashed elements, then, for each block, the (primary key,
 * resource id) pairs it deletes.
 */
package com.zoho.zos.commons.entity.element;

import com.zoho.dfs.commons.collect.Tuple;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.exceptions.PersistenceException;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.List;
import java.util.Map;

public interface ElementRepository {

	public void addElement(ZOSElement element) throws PersistenceException;
	public void updateElement(ZOSElement element) throws PersistenceException;
	public ZOSElement getElement(ZOSContainer container, String elementName) throws PersistenceException;
	public List<ZOSElement> getElements(ZOSContainer container) throws PersistenceException;
	
	//--containerelement
	public void addContainerElement(ZOSContainerElement element) throws PersistenceException;
	public void removeContainerElement(ZOSContainer container, String elementName, boolean freeUnusedObjects) throws PersistenceException;
	/**
	 * The trash and delete variants for one element and for all elements in a container take the
	 * same deleteObjects flag and ttl value.
	 */
	public void trashContainerElement(ZOSContainer container, String elementName, boolean deleteObjects, long ttl) throws PersistenceException;
	public void deleteContainerElement(ZOSContainer container, String elementName, boolean deleteObjects, long ttl) throws PersistenceException;
	public void trashAllContainerElements(ZOSContainer container, boolean deleteObjects, long ttl) throws PersistenceException;
	public void deleteAllContainerElements(ZOSContainer container, boolean deleteObjects, long ttl) throws PersistenceException;
	public List<ZOSContainerElement> getContainerElements(ZOSContainer container) throws PersistenceException;
	public ZOSContainerElement getContainerElement(ZOSContainer container, String elementName) throws PersistenceException;
	public void updateContainerElement(ZOSContainerElement element) throws PersistenceException;
	public void removeAllContainerElements(ZOSContainer container, boolean freeUnusedObjects) throws PersistenceException;
	
	/**
	 * Pairs with _findExpired: one returns a count, the other returns up to batchSize matching
	 * container elements.
	 */
	public long _countExpired(ZOSBucket bucket, ZOSContainer container) throws PersistenceException;
	public List<ZOSContainerElement> _findExpired(ZOSBucket bucket, ZOSContainer container, int batchSize) throws PersistenceException;
	/**
	 * These four expiry operations take the target rows as a primitive long[] of ids; the two
	 * trash variants also take a trashedBy value.
	 */
	public void trashExpiredContainerElements(ZOSContainer container, long[] ids, long trashedBy) throws PersistenceException;
	public void trashExpiredElements(ZOSContainer container, long[] ids, long trashedBy) throws PersistenceException;
	public void deleteExpiredContainerElements(ZOSContainer container, long[] ids) throws PersistenceException;
	public void deleteExpiredElements(ZOSContainer container, long[] ids) throws PersistenceException;

	//Clear Trash
	public List<String> _findBlocksWithTrashedElements(ZOSBucket bucket, long trashedBefore) throws PersistenceException;
	/**
	 * ClearTrashOperation passes each tuple's first value to ElementService.emptyTrash as a
	 * primary key and its second to ObjectStore.delete as a file name; trashedBefore receives that
	 * operation's cutoff in epoch milliseconds.
	 */
	public List<Tuple<Long, String>> _findTrashedByBlock(ZOSBucket bucket, String blockId, long trashedBefore)  throws PersistenceException;
	/**
	 * Takes its ids as a fastutil LongArrayList, whereas deleteAllContainerElementsFromTrash takes
	 * a long[].
	 */
	public void deleteAllElementsFromTrash(ZOSBucket bucket, LongArrayList zeIds) throws PersistenceException;
	
	/**
	 * Count and fetch pair over the bucket's trash, with limit capping how many container elements
	 * are returned.
	 */
	public long _countExpiredContainerElements(ZOSBucket bucket, long trashedBefore) throws PersistenceException;
	public List<ZOSContainerElement> _findExpiredContainerElements(ZOSBucket bucket, long trashedBefore, int limit) throws PersistenceException;
	public void deleteAllContainerElementsFromTrash(ZOSBucket bucket, long[] ceIds) throws PersistenceException;

	/**
	 * The first map is keyed by String and the second by Long, so the two per-container counts use
	 * different key types.
	 */
	public Map<String, Long> _countTrashedElementsByContainer(ZOSBucket bucket) throws PersistenceException;
	public Map<Long, Long> _countTrashedContainerElementsByContainer(ZOSBucket bucket) throws PersistenceException;
	
}
