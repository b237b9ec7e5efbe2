/*
 * Declares storage for elements and for the container-element links that tie versions of a
 * container to their elements. It covers id generation, lookups by container, and removal of one
 * link or of all links of a container. Most methods throw StratusException, but emptyTrash
 * declares plain Exception.
 */
package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.exceptions.StratusException;

import java.util.List;

public interface ElementService {

    ZOSElement addElement(ZOSElement element) throws StratusException;

    void updateElement(ZOSElement element) throws StratusException;

    /**
     * Finds an element by elementId, while getContainerElement below finds a link by versionId.
     */
    ZOSElement getElement(ZOSContainer container, String elementId) throws StratusException;

    List<ZOSElement> getElements(ZOSContainer container) throws StratusException;

    Long generateId() throws StratusException;

    ZOSContainerElement addContainerElement(ZOSContainerElement containerElement) throws StratusException;

    /**
     * The isFromTrash flag and userId accompany removal here and in removeAllContainerElements.
     */
    void removeContainerElement(ZOSContainer container, String elementId, boolean isFromTrash, long userId) throws StratusException;

    List<ZOSContainerElement> getContainerElements(ZOSContainer container) throws StratusException;

    ZOSContainerElement getContainerElement(ZOSContainer container, String versionId) throws StratusException;

    void updateContainerElement(ZOSContainerElement containerElement) throws StratusException;

    void removeAllContainerElements(ZOSContainer container, boolean isFromTrash, long userId) throws StratusException;

    /**
     * Takes a prefix, a list of TXTypes, a native flag and a maximum return count, the same
     * parameters as ObjectService.emptyTrash.
     */
    void emptyTrash(ZOSBucket bucket, String prefix, List<Long> TXTypes, boolean isNative, int maxReturnCount) throws Exception;

}
