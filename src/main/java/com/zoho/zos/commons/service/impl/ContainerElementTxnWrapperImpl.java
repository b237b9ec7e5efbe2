/*
 * Keeps container records and element records in step by calling ContainerService and
 * ElementService in a fixed order for each change; both services are resolved from
 * ComponentRegistry when the wrapper is created. Adding or updating an element stores the element,
 * refreshes the container's grid from the element's block id, and writes the container-element
 * link built from the element and container fields. Removals and renames run the element-side and
 * container-side calls one after the other.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.ContainerElementTxnWrapper;
import com.zoho.zos.commons.service.ContainerService;
import com.zoho.zos.commons.service.ElementService;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.util.List;

import org.json.JSONObject;

public class ContainerElementTxnWrapperImpl implements ContainerElementTxnWrapper {

    /**
     * Resolved once per instance at construction, so the registry must already hold both services
     * when this class is instantiated.
     */
    private final ContainerService containerService = ComponentRegistry.resolve(ContainerService.class);
    private final ElementService elementService = ComponentRegistry.resolve(ElementService.class);


    @Override
    public void addContainerElement(ZOSElement element) throws StratusException {
        // The element is stored first, then the grid is refreshed, and only then is the link row
        // written from the element's and container's current fields.
        elementService.addElement(element);
        ZOSContainer container = element.getContainer();
        updateContainer(container, element.getBlockId());
        ZOSContainerElement containerElement = new ZOSContainerElement();
        containerElement.setContainerId(container.getContainerId());
        containerElement.setElementId(element.getElementId());
        containerElement.setBucketId(container.getBucketId());
        containerElement.setElementName(element.getElementName());
        containerElement.setContainerName(element.getContainerName());
        containerElement.setTtl(element.getTtl());
        elementService.addContainerElement(containerElement);
    }

    @Override
    public void addContainerElements(List<ZOSElement> elements) throws StratusException {
        elementService.addContainerElements(elements);
    }

    @Override
    public void updateContainerElement(ZOSElement element) throws StratusException {
        ZOSContainer container = element.getContainer();
        elementService.addElement(element);
        // The existing link is fetched by container and element name; since the element was
        // already added above, the exception below is raised after that write.
        ZOSContainerElement containerElement = elementService.getContainerElement(container, element.getElementName());
        if (containerElement == null) {
            throw new StratusException("ContainerElement not found");
        }
        // Every link field is overwritten from the element and container, so a changed element id
        // or ttl carries over to the link.
        containerElement.setContainerId(container.getContainerId());
        containerElement.setElementId(element.getElementId());
        containerElement.setBucketId(container.getBucketId());
        containerElement.setElementName(element.getElementName());
        containerElement.setContainerName(element.getContainerName());
        containerElement.setTtl(element.getTtl());
        elementService.updateContainerElement(containerElement);
        // Unlike addContainerElement, here the grid is refreshed after the link update.
        updateContainer(container, element.getBlockId());
    }

    @Override
    public void replaceContainerElement(ZOSElement element) throws StratusException {
        ZOSContainer container = element.getContainer();
        // Only the grid and the element record change here; the link row is left as it is.
        updateContainer(container, element.getBlockId());
        elementService.updateElement(element);
    }

    @Override
    public void removeContainerElement(ZOSContainer container, String elementName, boolean removeAll, long expiredAt) throws StratusException {
        // The container is written first, in whatever state the caller set, before its element is
        // removed.
        containerService.updateContainer(container);
        elementService.removeContainerElement(container, elementName, removeAll, expiredAt);
    }

    @Override
    public void renameContainerElement(ZOSBucket bucket, String oldElementName, String newElementName, String containerName) throws StratusException {
        elementService.renameContainerElement(bucket, oldElementName, newElementName, containerName);
    }

    @Override
    public void moveElement(ZOSBucket bucket, ZOSContainer sourceContainer, ZOSContainer destinationContainer, ZOSElement element) throws StratusException {
        elementService.moveElement(bucket, sourceContainer, destinationContainer, element);
    }

    @Override
    public void removeContainer(ZOSContainer container, boolean removeAll, long expiredAt) throws StratusException {
        // Elements are removed before the container, and both calls receive the same removeAll and
        // expiredAt.
        elementService.removeAllContainerElements(container, removeAll, expiredAt);
        containerService.removeContainer(container, removeAll, expiredAt);
    }
    
    @Override
    public void addContainerWithElements(ZOSContainer container, List<ZOSContainerElement> containerElements, JSONObject metadata) throws StratusException {
        // The container is added first so its id can be copied onto each link; a null or empty
        // list adds only the container.
        containerService.addContainer(container, metadata);
        if (containerElements != null && containerElements.size() > 0) {
        	for (int i = 0; i < containerElements.size(); i++) {
        		ZOSContainerElement containerElement = containerElements.get(i);
        		containerElement.setContainerId(container.getContainerId());
        		elementService.addContainerElement(containerElement);	
        	}
        }
    }
    
    @Override
    public void renameContainer(ZOSContainer container, String renameTo) throws StratusException {
        // The container side is renamed before the element side.
        containerService.renameContainer(container, renameTo);
        elementService.renameContainer(container, renameTo);
    }

    // The grid id is the block id's prefix up to the first ':' (kept with the ':')
    private void updateContainer(ZOSContainer container, String latestBlockId) throws StratusException {
        // Splitting "g7:blk:42" gives "g7", so the grid becomes "g7:"; a block id without ':',
        // such as "blk", gives "blk:".
        String newGridId = latestBlockId.split(":")[0] + ":";
        // The container is written, with a fresh updatedAt in epoch milliseconds, only when the
        // grid actually changes, so repeated elements on the same grid cause no container update.
        if (!newGridId.equals(container.getGrid())) {
            container.setGrid(newGridId);
            container.setUpdatedAt(System.currentTimeMillis());
            containerService.updateContainer(container);
        }
    }
}
