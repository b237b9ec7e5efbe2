package com.zoho.zos.commons.entity.element;

import com.zoho.dfs.commons.collect.Tuple;
import com.zoho.zos.commons.entity.PurgeableEntity;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The persistence interface for Element and ContainerElement.
 */
public interface ElementRepository {
    /**
     * Catalogues the Element's metadata.
     */
    void addElement(ZOSElement element) throws PersistenceException;


    /**
     * Updates Element metadata.
     */
    void updateElement(ZOSElement element) throws PersistenceException;

    
	/**
	 * Returns an Element by the Element the Container contains.
	 * @param container The ZOSContainer that contains the Element.
	 * @param elementName	Name of the Element
	 */
	ZOSElement getElement(ZOSContainer container, String elementName) throws PersistenceException;


	/**
	 * Returns a List of Elements by all the Elements the Container contains.
	 * @param container The ZOSContainer that contains the Elements.
	 */
    List<ZOSElement> getElements(ZOSContainer container) throws PersistenceException;


    /**
     * Catalogues the ZOSContainerElement metadata.
     */
    void addContainerElement(ZOSContainerElement containerElement) throws PersistenceException;


    /***
     * Removes the ContainerElement from the container_elements table
     * @param container
     * @param elementName
     * @param isPermanent
     * @throws PersistenceException
     */
    void removeContainerElement(ZOSContainer container, String elementName, boolean isPermanent) throws PersistenceException;


    /***
     * Set the element is_trashed value true and also add the trashed time
     * @param container
     * @param elementName
     * @throws PersistenceException
     */
    void trashContainerElement(ZOSContainer container, String elementName, boolean isPermanent, long trashedTime) throws PersistenceException;

    /***
     * Deletes element from containers table
     * @param container
     * @param elementName
     * @throws PersistenceException
     */
    void deleteContainerElement(ZOSContainer container, String elementName, boolean isPermanent, long containerId) throws PersistenceException;

    /**
     * Renames an Element's name within the Container Elements Table
     * @param bucket
     * @param containerName
     * @param oldName
     * @param newName
     * @throws PersistenceException
     * @throws StratusException
     */
    void renameElementInContainerElementsTable(ZOSBucket bucket, String containerName, String oldName, String newName) throws PersistenceException, StratusException;


	/**
	 * Renames an Element's name within the Element Table
	 * @param bucket
	 * @param containerName
	 * @param oldName
	 * @param newName
	 * @throws PersistenceException
	 * @throws StratusException
	 */
	void renameElementsInElementsTable(ZOSBucket bucket, String containerName, String oldName, String newName) throws PersistenceException, StratusException;


    /***
     * Sets all the element's is_trashed value true and also updates the trashed time
     * @param container
     * @param trashedTime
     */
	void trashAllContainerElements(ZOSContainer container, boolean isPermanent, long trashedTime) throws PersistenceException;


    /***
     * deletes all the elements
     * @param container
     * @param isPermanent
     * @throws PersistenceException
     */
	void deleteAllContainerElements(ZOSContainer container, boolean isPermanent, long containerId) throws PersistenceException;


    /***
     * gets all the element attached to the container
     * @param container
     * @return
     * @throws PersistenceException
     */
    List<ZOSContainerElement> getContainerElements(ZOSContainer container) throws PersistenceException;


    /***
     * gets selected element for the container
     * @param container
     * @param objectKey
     * @return
     * @throws PersistenceException
     */
	ZOSContainerElement getContainerElement(ZOSContainer container, String objectKey) throws PersistenceException;


    /**
     * updates the containerElement
     * @param container
     */
    void updateContainerElement(ZOSContainerElement container) throws PersistenceException;


    /***
     * removes all elements entries form containers table
     * @param container
     * @param isPermanent
     * @throws PersistenceException
     */
    void removeAllContainerElements(ZOSContainer container, boolean isPermanent) throws PersistenceException;

    /**
     * Counts the rows that _findExpired below pages through with its limit, for the same bucket
     * and container.
     */
    long _countExpired(ZOSBucket bucket, ZOSContainer container) throws PersistenceException;

    List<ZOSContainerElement> _findExpired(ZOSBucket bucket, ZOSContainer container, int limit) throws PersistenceException;

    /**
     * Each trash/delete pair comes as a ContainerElement variant and an Element variant taking the
     * same id array. The trash variants also take a trash time.
     */
    void trashExpiredContainerElements(ZOSContainer container, long[] expiredElements, long trashTime) throws PersistenceException;

    void trashExpiredElements(ZOSContainer container, long[] expiredElements, long trashTime) throws PersistenceException;

    void deleteExpiredContainerElements(ZOSContainer container, long[] expiredElements) throws PersistenceException;

    void deleteExpiredElements(ZOSContainer container, long[] expiredElements) throws PersistenceException;

    List<String> _findBlocksWithTrashedNormalFiles(ZOSBucket bucket, long time) throws PersistenceException;

    /**
     * The block argument comes second here, after the bucket.
     */
    List<Tuple<Long, String>> _findTrashedByBlock(ZOSBucket bucket, String block, long trashExpiryDays) throws PersistenceException;

    List<PurgeableEntity> _findTrashedBigFileElements(ZOSBucket bucket, long time) throws PersistenceException;

    /**
     * Takes a fastutil LongArrayList, while deleteAllContainerElementsFromTrash and
     * removeBigFileElementsFromTrash take a long[].
     */
    void deleteAllElementsFromTrash(ZOSBucket bucket, LongArrayList elements) throws PersistenceException;

    long _countExpiredContainerElements(ZOSBucket bucket, long time) throws PersistenceException;

    List<ZOSContainerElement> _findExpiredContainerElements(ZOSBucket bucket, long time, int limit) throws PersistenceException;

    void deleteAllContainerElementsFromTrash(ZOSBucket bucket, long[] containerElementIds) throws PersistenceException;

    void removeBigFileElementsFromTrash(ZOSBucket bucket, long[] trashedBigFileElementIds) throws PersistenceException;

    /**
     * Keyed by String, while _countTrashedContainerElementsByContainer below is keyed by Long.
     */
    Map<String, Long> _countTrashedElementsByContainer(ZOSBucket bucket) throws PersistenceException;

    Map<Long, Long> _countTrashedContainerElementsByContainer(ZOSBucket bucket) throws PersistenceException;

    List<ZOSObject> findBigFiles(ZOSBucket bucket) throws PersistenceException;

    List<ZOSObject> findBigFilesInTrash(ZOSBucket bucket) throws PersistenceException;

    /**
     * The block comes first and the bucket second, the reverse of _findTrashedByBlock.
     */
    int countTrashedElementsInBlock(String block, ZOSBucket bucket) throws PersistenceException;

    /**
     * Takes no bucket, so the count is not restricted to one bucket.
     */
    int countElementsInBlock(String block) throws PersistenceException;

    int countContainer(ZOSBucket bucket, String container) throws PersistenceException;

    HashSet<String> findBlockIdsForNormalFiles(ZOSBucket bucket) throws PersistenceException;

    /**
     * Pages with limit before offset, the reverse of several container lookups.
     */
    List<ZOSObject> findElementsInBlock(String block, ZOSBucket bucket, int limit, int offset) throws PersistenceException;

    /**
     * Also limit before offset.
     */
    List<Long> findElementIdsInTrashForBlock(ZOSBucket bucket, String block, int limit, int offset) throws PersistenceException;

    void clearTrash(ZOSBucket bucket, LongArrayList ids) throws PersistenceException;

    /**
     * Takes element name hashes rather than element ids. Passing ids here would still compile.
     */
    void deleteAllElements(ZOSBucket bucket, long[] elementNameHashes) throws  PersistenceException;
}
