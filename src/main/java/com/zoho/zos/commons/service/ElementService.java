package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;

import java.util.List;

/**
 * Interface for element repository
 */
public interface ElementService {
    /**
     * Adds an element for an operation
     *
     * @param element the object representing an element for the operation
     * @return instance of the element
     * @throws StratusException while executing the operation
     */
    ZOSElement addElement(ZOSElement element) throws StratusException;

    /**
     * Adds container elements
     *
     * @param elements list of elements to be added
     * @throws StratusException while executing the operation
     */
    void addContainerElements(List<ZOSElement> elements) throws StratusException;

    /**
     * Updates an element for an operation
     *
     * @param element the object representing an element for the operation
     * @throws StratusException while executing the operation
     */
    void updateElement(ZOSElement element) throws StratusException;

    /**
     * Updates TTL for an element for an operation
     *
     * @param element the object representing an element for the operation
     * @param ttl value to be updated
     * @throws StratusException while executing the operation
     */
    void updateTTL(ZOSElement element, long ttl) throws StratusException, PersistenceException;

    /**
     * Gets an element for an operation
     *
     * @param container the object representing a container for the operation
     * @param fileName  name of the element for the operation
     * @return instance of the element
     * @throws StratusException while executing the operation
     */
    ZOSElement getElement(ZOSContainer container, String fileName) throws StratusException;

    /**
     * Gets all elements for a specific container
     *
     * @param container container whose elements are expected to be returned
     * @return list of elements
     * @throws StratusException while executing the operation
     */
    List<ZOSElement> getElements(ZOSContainer container) throws StratusException;

    /**
     * Gets all elements for all versions of the container
     *
     * @param container container whose elements are expected to be returned
     * @return list of elements
     * @throws StratusException while executing the operation
     */
    List<ZOSElement> getElementsForAllContainerVersions(ZOSContainer container) throws StratusException;

    /**
     * Generates an id for an operation
     *
     * @return ID of an operation
     * @throws StratusException while executing the operation
     */
    Long generateId() throws StratusException;

    /**
     * Adds a new element locally
     *
     * @param element the object representing an element for the operation
     * @return instance of the element
     * @throws StratusException while executing the operation
     */
    ZOSContainerElement addContainerElement(ZOSContainerElement element) throws StratusException;

    /**
     * Removes an element from a specific container
     *
     * @param container   container containing the element to be removed
     * @param fileName    name of the element to be removed
     * @param removeAll   whether to remove the element from all versions of the container, true, or only from this version, false
     * @param expiredAt   time stored as the deletion time of the trashed entries
     * @throws StratusException while executing the operation
     */
    void removeContainerElement(ZOSContainer container, String fileName, boolean removeAll, long expiredAt) throws StratusException;

    /**
     * Renames an element associated with the container
     *
     * @param bucket bucket information
     * @param oldElementName old element name to be updated
     * @param newElementName new name for the element to be updated with
     * @param containerName name of the container holding the element
     * @throws StratusException while executing the operation
     */
    void renameContainerElement(ZOSBucket bucket, String oldElementName, String newElementName, String containerName) throws StratusException;

    /**
     * Move an element from one container to another
     *
     * @param bucket bucket in which the elements belongs
     * @param sourceContainer instance of the source container
     * @param destContainer instance of the destination container
     * @param element element to be moved
     * @throws StratusException while executing the operation
     */
    void moveElement(ZOSBucket bucket, ZOSContainer sourceContainer, ZOSContainer destContainer, ZOSElement element) throws StratusException;

    /**
     * Returns list of elements belongs to a container
     *
     * @param container instance of the container
     * @return the elements
     * @throws StratusException while executing the operation
     */
    List<ZOSContainerElement> getContainerElements(ZOSContainer container) throws StratusException;

    /**
     * Returns an element belonging to a container
     *
     * @param container instance of the container
     * @param elementName name of the element to be retrieved
     * @return the element
     * @throws StratusException while executing the operation
     */
    ZOSContainerElement getContainerElement(ZOSContainer container, String elementName) throws StratusException;

    /**
     * Updates an element belongs to container
     *
     * @param containerElement instance of the container element
     * @throws StratusException while executing the operation
     */
    void updateContainerElement(ZOSContainerElement containerElement) throws StratusException;

    /**
     * Removes all elements of container
     *
     * @param container instance of the container
     * @param removeAll whether to remove the elements from all versions of the container, true, or only from this version, false
     * @param expiredAt time stored as the deletion time of the trashed entries
     * @throws StratusException while executing the operation
     */
    void removeAllContainerElements(ZOSContainer container, boolean removeAll, long expiredAt) throws StratusException;

    /**
     * Empties the trash
     *
     * @param bucket trashed bucket
     * @param targetDataspace dataspace whose trash is emptied, or null for the default one
     * @param elementIds trashed elements ids if any
     * @param useBatch whether to purge the ids in batches of batchSize
     * @param batchSize number of ids per batch when useBatch is true
     * @throws Exception while executing the operation
     */
    void emptyTrash(ZOSBucket bucket, String targetDataspace, List<Long> elementIds, boolean useBatch, int batchSize) throws Exception;

    /**
     * Find container elements
     *
     * @param bucket instance of the bucket
     * @param container instance of the container
     * @param elements list of elements to be retrieved
     * @return list of elements
     * @throws StratusException while executing the operation
     */
    List<ZOSElement> findElements(ZOSBucket bucket, ZOSContainer container, List<String> elements) throws StratusException;

    /**
     * Find container elements
     *
     * @param container instance of the container
     * @param elements list of elements to be retrieved
     * @return list of elements
     * @throws StratusException while executing the operation
     */
    List<ZOSElement> findElementsFromAllContainerVersions(ZOSContainer container, List<String> elements) throws StratusException;

    /**
     * Renames a container by its name
     *
     * @param oldContainer the object representing a container for the operation
     * @param newContainerName name to be used for the container
     * @throws StratusException while executing the operation
     */
    void renameContainer(ZOSContainer oldContainer, String newContainerName) throws StratusException;


    /**
     * Evicts the cache for the given container key containing prefixes
     *
     * @param prefix container prefix cache to be evicted
     */
    void evictCacheByPattern(String prefix);

    /**
     * evict the element from the cache in the specific container revision
     *
     * @param container container information to be evicted
     * @param elements elements list to be evicted
     */
    void evictElementsCacheInSpecificVersion(ZOSContainer container, List<ZOSElement> elements);

    /**
     * Evict the element from the cache in all the container revisions
     *
     * @param container container information to be evicted
     * @param elements elements list to be evicted
     */
    void evictElementsCacheFromAllVersion(ZOSContainer container, List<ZOSElement> elements);

    /**
     * Find all container elements by prefixes and file names
     *
     * @param container container information to be fetched
     * @param prefixes list of prefixes to be fetched
     * @param filenames list of file names to be fetched
     * @return the fetched list of elements
     * @throws StratusException while executing the operation
     */
    List<ZOSElement> findAllByPrefixAndElementNames(ZOSContainer container, List<String> prefixes, List<String> filenames) throws StratusException;
}
