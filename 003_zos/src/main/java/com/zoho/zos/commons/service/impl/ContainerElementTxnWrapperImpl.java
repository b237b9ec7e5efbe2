/*
 * Keeps element, container and container-element link records in step after element data is
 * written to storage. Each write path stores the element and, when the element's block id points
 * to a different grid, moves the container to that grid. It also adds or updates the link row that
 * ties the element name to its container and bucket. Removal deletes links before the container,
 * and bulk creation adds the container before attaching each supplied link to its id. All
 * persistence goes through ContainerService and ElementService from ComponentRegistry.
 */
package com.zoho.zos.commons.service.impl;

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

	private final ContainerService containerService = ComponentRegistry.resolve(ContainerService.class);
	private final ElementService elementService = ComponentRegistry.resolve(ElementService.class);

	public ContainerElementTxnWrapperImpl() {
	}

	/*
	 * This method is invoked after the data is stored in DFS.
	 * */
	@Override
	public void addContainerElement(ZOSElement element) throws StratusException {
		this.elementService.addElement(element);
		ZOSContainer container = element.getContainer();
		updateContainer(container, element.getBlockId());
		ZOSContainerElement containerElement = new ZOSContainerElement();
		// Link fields are copied from the element and its container, so the container's id and
		// bucket id must already be set.
		containerElement.setContainerId(container.getContainerId());
		containerElement.setElementId(element.getElementId());
		containerElement.setBucketId(container.getBucketId());
		containerElement.setElementName(element.getElementName());
		containerElement.setContainerName(element.getContainerName());
		this.elementService.addContainerElement(containerElement);
	}

	@Override
	public void updateContainerElement(ZOSElement element) throws StratusException {
		ZOSContainer container = element.getContainer();
		this.elementService.addElement(element);

		// The existing link is looked up by container and element name; when none exists a
		// StratusException is thrown, and the container grid is updated only when a link is found.
		ZOSContainerElement containerElement = this.elementService.getContainerElement(container,
				element.getElementName());
		if (containerElement != null) {
			containerElement.setContainerId(container.getContainerId());
			containerElement.setElementId(element.getElementId());
			containerElement.setBucketId(container.getBucketId());
			containerElement.setElementName(element.getElementName());
			containerElement.setContainerName(element.getContainerName());

			this.elementService.updateContainerElement(containerElement);
			updateContainer(container, element.getBlockId());
		} else {
			throw new StratusException("ContainerElement not found"); // No I18N
		}
	}

	@Override
	public void replaceContainerElement(ZOSElement element) throws StratusException {
		// Only the element row and the container grid change here; the link row is not touched.
		ZOSContainer container = element.getContainer();
		updateContainer(container, element.getBlockId());
		this.elementService.updateElement(element);
	}

	@Override
	public void removeContainerElement(ZOSContainer container, String elementName, boolean removeAll, long expiredAt)
			throws StratusException {
		// The container is saved unconditionally before its links are removed, unlike the change
		// check used by the write paths.
		this.containerService.updateContainer(container);

		this.elementService.removeContainerElement(container, elementName, removeAll, expiredAt);
	}

	@Override
	public void removeContainer(ZOSContainer container, boolean removeAll, long expiredAt) throws StratusException {

		// Links are removed before the container itself.
		this.elementService.removeAllContainerElements(container, removeAll, expiredAt);
		this.containerService.removeContainer(container, removeAll, expiredAt);
	}

	@Override
	public void addContainerWithElements(ZOSContainer container, List<ZOSContainerElement> elements, JSONObject metadata)
			throws StratusException {
		this.containerService.addContainer(container, metadata);
		if (elements != null && elements.size() > 0) {
			for (int i = 0; i < elements.size(); i++) {
				ZOSContainerElement element = elements.get(i);
				// Each link is given the container id read after addContainer, replacing any id it
				// carried.
				element.setContainerId(container.getContainerId());
				this.elementService.addContainerElement(element);
			}
		}
	}

	private void updateContainer(final ZOSContainer container, String blockId) throws StratusException {
		// The grid is the block id text up to its first colon plus the colon: "g4:blk9" gives
		// "g4:" and "g4" gives "g4:". blockId must not be null.
		String gridId = blockId.split(":")[0] + ":"; // No I18N
		// The container is saved only when the grid changes, and that save also refreshes
		// updatedAt.
		if (!gridId.equals(container.getGrid())) {
			container.setGrid(gridId);
			container.setUpdatedAt(System.currentTimeMillis());
			this.containerService.updateContainer(container);
		}
	}

}
