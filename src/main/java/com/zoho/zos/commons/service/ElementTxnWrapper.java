package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.exceptions.StratusException;

import java.util.List;

/**
 * Write operations on elements and their container entries. The trash and expiry methods declare
 * plain Exception, so callers must catch Exception rather than only StratusException.
 */
public interface ElementTxnWrapper
{
	ZOSElement addElement(ZOSElement e) throws StratusException;

	void addContainerElements(List<ZOSElement> elementVOs) throws StratusException;

	void updateElement(ZOSElement element) throws StratusException;

	void updateTTL(ZOSContainerElement element, long ttl) throws StratusException;

	ZOSContainerElement addContainerElement(ZOSContainerElement elementVO) throws StratusException;

	/**
	 * Removal is addressed by container and element name, and isFolder distinguishes folder
	 * entries from file entries.
	 */
	void removeContainerElement(ZOSContainer container, String elementName, boolean isFolder, long userId) throws StratusException;

	void updateContainerElement(ZOSContainerElement alias) throws StratusException;

	void trashExpired(ZOSBucket bucket, ZOSContainer container, List<ZOSContainerElement> elementVos, String tagId, long userId, boolean remove)
			throws Exception;

	void removeAllContainerElements(ZOSContainer container, boolean remove, long userId) throws StratusException;

	/**
	 * Elements to purge are given as a primitive id array, together with the tag under which they
	 * were trashed.
	 */
	void emptyTrash(ZOSBucket bucket, String tagId, long[] elementIds) throws Exception;

	void deleteExpiredContainerElements(ZOSBucket bucket, List<ZOSContainerElement> elementVos, String versionId) throws Exception;

	void renameContainerElement(ZOSBucket bucket, String containerName, String oldelementName, String newelementName) throws StratusException;

	void moveElement(ZOSBucket bucket, ZOSContainer srcContainer, ZOSContainer container, ZOSElement elementVo) throws StratusException;
}
