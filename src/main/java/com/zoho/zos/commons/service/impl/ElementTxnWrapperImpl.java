/*
 * Puts an ElementRepository behind the ElementTxnWrapper interface, rethrowing each
 * PersistenceException as a StratusException. Paired steps always run in a fixed order: trash
 * before delete, and the container-elements table before the elements table for rename and move.
 * If the first step throws, the second is not attempted. Trash-emptying and expiry methods can
 * work against a repository looked up for a given dataspace rather than the default one.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ElementRepository;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.service.ElementTxnWrapper;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.util.List;

public class ElementTxnWrapperImpl implements ElementTxnWrapper {

  private final ElementRepository repository;

  public ElementTxnWrapperImpl() {
    // The default repository is resolved once and shared by all calls that do not name a
    // dataspace.
    this.repository =  ComponentRegistry.resolve(ElementRepository.class);
  }

  @Override
  public ZOSElement addElement(ZOSElement element) throws StratusException {
    try {
      repository.addElement(element);
      return element;
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public void addContainerElements(List<ZOSElement> elements) throws StratusException {
    try {
      repository.addContainerElements(elements);
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public void updateElement(ZOSElement element) throws StratusException {
    try {
      repository.updateElement(element);
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public void updateTTL(ZOSContainerElement containerElement, long deleteEpoch) throws StratusException {
    try {
      repository.updateTTL(containerElement,deleteEpoch);
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public ZOSContainerElement addContainerElement(ZOSContainerElement containerElement) throws StratusException {
    try {
      repository.addContainerElement(containerElement);
      return containerElement;
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public void removeContainerElement(ZOSContainer container, String elementName, boolean markRemoved, long removedAt) throws StratusException {
    try {
      repository.trashContainerElement(container, elementName, markRemoved, removedAt);
      repository.deleteContainerElement(container, elementName, markRemoved, removedAt);
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public void updateContainerElement(ZOSContainerElement containerElement) throws StratusException {
    try {
      repository.updateContainerElement(containerElement);
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public void removeAllContainerElements(ZOSContainer container, boolean markRemoved, long removedAt) throws StratusException {
    try {
      repository.trashAllContainerElements(container, markRemoved, removedAt);
      repository.deleteAllContainerElements(container, markRemoved, removedAt);
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public void renameContainerElement(ZOSBucket bucket, String oldName, String newName, String containerName) throws StratusException {
    try {
      // The container-elements table is renamed first, then the elements table, both scoped to the
      // bucket and container name.
      repository.renameElementInContainerElementsTable(bucket, oldName, newName, containerName);
      repository.renameElementsInElementsTable(bucket, oldName, newName, containerName);
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public void moveElement(ZOSBucket bucket, ZOSContainer source,  ZOSContainer destination, ZOSElement element) throws StratusException {
    try {
      repository.moveElementInContainerElementsTable(bucket, source, destination, element);
      repository.moveElementInElementsTable(bucket, source, destination, element);
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public void emptyTrash(ZOSBucket bucket, String dataSpaceId, long[] elementIds) throws Exception {
    try {
      ElementRepository elementRepository = dataSpaceId != null ? getRepositoryByDataspace(dataSpaceId) : this.repository;
      elementRepository.deleteAllElementsFromTrash(bucket, elementIds);
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public void deleteExpiredContainerElements(ZOSBucket bucket, List<ZOSContainerElement> containerElements, String dataSpaceId) throws Exception {
    try {
      ElementRepository elementRepository = dataSpaceId != null ? getRepositoryByDataspace(bucket.getDataspaceId()) : this.repository;
      // Only the container-element ids are passed on; an empty list gives an empty array.
      long containerElementIds[] = containerElements.stream().mapToLong(ZOSContainerElement::getZceId).toArray();
      elementRepository.deleteAllContainerElementsFromTrash(bucket, containerElementIds);
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public void trashExpired(ZOSBucket bucket, ZOSContainer container, List<ZOSContainerElement> containerElements, String dataSpaceId, long trashedAt, boolean completeDelete) throws Exception {
    try {
      ElementRepository elementRepository = dataSpaceId != null ? getRepositoryByDataspace(bucket.getDataspaceId()) : this.repository;
      // Both arrays are built from the same list in the same order, so position i in each refers
      // to the same container element.
      long containerElementIds[] = containerElements.stream().mapToLong(ZOSContainerElement::getZceId).toArray();
      long elementIds[] = containerElements.stream().mapToLong(ZOSContainerElement::getElementId).toArray();
      elementRepository.trashExpiredContainerElements(container, containerElementIds, trashedAt);
      elementRepository.deleteExpiredContainerElements(container, containerElementIds);
      // Without completeDelete only the container entries are trashed and deleted; with it the
      // referenced elements go through the same trash-then-delete steps.
      if (completeDelete) {
        elementRepository.trashExpiredElements(container, elementIds, trashedAt);
        elementRepository.deleteExpiredElements(container, elementIds);
      }
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  /**
   * Looks up the bean named ElementRepository for the given dataspace on every call; nothing is
   * cached here.
   */
  public static ElementRepository getRepositoryByDataspace(String dataspace) throws Exception {
    return BeanManager.lookup("ElementRepository", ElementRepository.class, dataspace);
  }
}
