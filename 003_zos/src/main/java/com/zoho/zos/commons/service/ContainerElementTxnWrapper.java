/*
 * Declares writes to container elements: adding, updating or replacing one from a ZOSElement,
 * removing one by key, removing a whole container, and adding a container together with its
 * element list and JSON metadata. Each may throw StratusException.
 */
package com.zoho.zos.commons.service;

import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.exceptions.StratusException;

import java.util.List;

import org.json.JSONObject;

public interface ContainerElementTxnWrapper {

    void addContainerElement(ZOSElement element) throws StratusException;

    void updateContainerElement(ZOSElement element) throws StratusException;

    void replaceContainerElement(ZOSElement element) throws StratusException;

    /**
     * The isFromTrash flag and userId are passed here and to removeContainer below, just as
     * ElementService's removals take them.
     */
    void removeContainerElement(ZOSContainer container, String key, boolean isFromTrash, long userId) throws StratusException;

    void removeContainer(ZOSContainer container, boolean isFromTrash, long userId) throws StratusException;

    void addContainerWithElements(ZOSContainer container, List<ZOSContainerElement> elements, JSONObject metadata) throws StratusException;

}
