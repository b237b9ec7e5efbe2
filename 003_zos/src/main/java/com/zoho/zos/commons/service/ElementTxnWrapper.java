/*
 * Declares element and container-element writes with the same signatures as the ElementService
 * methods of the same names. It adds three trash operations that take a bucket, and those three
 * declare plain Exception rather than StratusException.
 */
package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.exceptions.StratusException;

import java.util.List;

public interface ElementTxnWrapper {

    ZOSElement addElement(ZOSElement element) throws StratusException;

    void updateElement(ZOSElement element) throws StratusException;

    ZOSContainerElement addContainerElement(ZOSContainerElement containerElement) throws StratusException;

    void removeContainerElement(ZOSContainer container, String elementId, boolean isFromTrash, long userId) throws StratusException;

    void updateContainerElement(ZOSContainerElement containerElement) throws StratusException;

    void removeAllContainerElements(ZOSContainer container, boolean isFromTrash, long userId) throws StratusException;

    /**
     * Receives the expired links together with their container and bucket, a path, a single long
     * TX_TYPE and a native flag.
     */
    void trashExpired(ZOSBucket bucket, ZOSContainer container, List<ZOSContainerElement> expired, String path, long TX_TYPE, boolean isNative) throws Exception;

    /**
     * Unlike ElementService.emptyTrash, takes no native flag or maximum return count.
     */
    void emptyTrash(ZOSBucket bucket, String path, List<Long> TXTypes) throws Exception;

    /**
     * TXTypes here is a single String, whereas emptyTrash takes a List of Long.
     */
    void deleteExpiredContainerElements(ZOSBucket bucket, List<ZOSContainerElement> expired, String TXTypes) throws Exception;

}
