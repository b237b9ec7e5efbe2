package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.exceptions.StratusException;

import java.util.List;

import org.json.JSONObject;

/**
 * This interface wraps inode operations
 * (like container and element operations) for
 * which all operations must succeed or fail
 * altogether, which means the operations will
 * run in transaction.
 */
public interface ContainerElementTxnWrapper {

    /**
     * Adds a new element locally
     *
     * @param element the object representing an element for the operation
     * @throws StratusException while executing the operation
     */
    void addContainerElement(ZOSElement element) throws StratusException;

    /**
     * Adds new elements locally
     *
     * @param elements the objects representing list of elements to be added
     * @throws StratusException while executing the operation
     */
    void addContainerElements(List<ZOSElement> elements) throws StratusException;

    /**
     * Updates an element
     *
     * @param element the object representing an element for the operation
     * @throws StratusException while executing the operation
     */
    void updateContainerElement(ZOSElement element) throws StratusException;

    /**
     * Replaces an element
     *
     * @param element the object representing an element for the operation
     * @throws StratusException while executing the operation
     */
    void replaceContainerElement(ZOSElement element) throws StratusException;

    /**
     * Removes an existing element from the container
     *
     * @param container the object to which the element belongs
     * @param elementName Name of the element for operation
     * @param removeAll whether to remove the element from all versions of the container, true, or only from this version, false
     * @param expiredAt time stored as the deletion time of the trashed entries
     * @throws StratusException while executing the operation
     */
    void removeContainerElement(ZOSContainer container, String elementName, boolean removeAll, long expiredAt) throws StratusException;

    /**
     * Renames an element associated with the container
     *
     * @param bucket the bucket information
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
     * @param destinationContainer instance of the destination container
     * @param element element to be moved
     * @throws StratusException while executing the operation
     */
    void moveElement(ZOSBucket bucket, ZOSContainer sourceContainer, ZOSContainer destinationContainer, ZOSElement element) throws StratusException;

    /**
     * Removes a container
     *
     * @param container instance of the container
     * @param removeAll whether to remove all versions of the container, true, or only this version, false
     * @param expiredAt time stored as the deletion time of the trashed entries
     * @throws StratusException while executing the operation
     */
    void removeContainer(ZOSContainer container, boolean removeAll, long expiredAt) throws StratusException;

    /**
     * Adds container and elements of that container
     *
     * @param container        the object representing a container
     * @param elements         objects representing elements to be added under container
     * @param metaDataAsJSON   metadata in JSON
     * @throws StratusException while executing the operation.
     */
    void addContainerWithElements(ZOSContainer container, List<ZOSContainerElement> elements, JSONObject metaDataAsJSON) throws StratusException;

    /**
     * Renames a container
     *
     * @param container the object representing a container
     * @param name container name to be updated
     * @throws StratusException while executing the operation
     */
    void renameContainer(ZOSContainer container, String name) throws StratusException;
}
