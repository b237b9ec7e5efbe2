/*
 * Declares transactional operations on elements: adding single and container elements, updating
 * them and their TTL, removing, trashing, purging expired entries, renaming, and moving them
 * between containers. Entities are passed as ZOSBucket, ZOSContainer, ZOSElement or
 * ZOSContainerElement values, and elements are addressed by entity, id or name. Three methods,
 * trashExpired, emptyTrash and deleteExpiredContainerElements, are declared to throw any
 * Exception; the rest throw StratusException.
 */
package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.exceptions.StratusException;

import java.util.List;

public interface ElementTxnWrapper
{
	/**
	 * Returns a ZOSElement, as addContainerElement does, while the list form addContainerElements
	 * returns nothing.
	 */
	ZOSElement addElement(ZOSElement element) throws StratusException;

	void addContainerElements(List<ZOSElement> elementVOs) throws StratusException;

	void updateElement(ZOSElement element) throws StratusException;

	void updateTTL(ZOSContainerElement element, long ttl) throws StratusException;

	ZOSContainerElement addContainerElement(ZOSContainerElement elementVO) throws StratusException;

	/**
	 * Removal is addressed by container and element name, and markRemoved selects all container
	 * versions rather than only this one.
	 */
	void removeContainerElement(ZOSContainer container, String elementName, boolean markRemoved, long removedAt) throws StratusException;

	void updateContainerElement(ZOSContainerElement containerElement) throws StratusException;

	void trashExpired(ZOSBucket bucket, ZOSContainer container, List<ZOSContainerElement> elementVos, String dataSpaceId, long trashedAt, boolean completeDelete)
			throws Exception;

	void removeAllContainerElements(ZOSContainer container, boolean markRemoved, long removedAt) throws StratusException;

	/**
	 * Elements to purge are given as a primitive id array, together with the dataSpaceId whose
	 * repository holds them.
	 */
	void emptyTrash(ZOSBucket bucket, String dataSpaceId, long[] elementIds) throws Exception;

	void deleteExpiredContainerElements(ZOSBucket bucket, List<ZOSContainerElement> elementVos, String dataSpaceId) throws Exception;

	void renameContainerElement(ZOSBucket bucket, String oldName, String newName, String containerName) throws StratusException;

	/**
	 * Only one bucket is passed for both source and destination containers, so a move is declared
	 * within a single bucket.
	 */
	void moveElement(ZOSBucket bucket, ZOSContainer srcContainer, ZOSContainer destination, ZOSElement elementVo) throws StratusException;
}
