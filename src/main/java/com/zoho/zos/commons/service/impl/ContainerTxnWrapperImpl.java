/*
 * Persists container records and their JSON metadata through ContainerRepository and
 * ContainerMetadataRepository. Both repositories are resolved from ComponentRegistry when the
 * instance is built and are exposed to subclasses as protected fields. Each method makes one or
 * two repository calls and rethrows a PersistenceException as a StratusException wrapping it. Both
 * removal overloads trash before deleting, whether for a single container or for a bucket's
 * expired ids.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ContainerMetadataRepository;
import com.zoho.zos.commons.entity.container.ContainerRepository;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.ContainerTxnWrapper;
import com.zoho.zos.sdk.application.ComponentRegistry;

import org.json.JSONObject;

public class ContainerTxnWrapperImpl implements ContainerTxnWrapper {


    protected final ContainerRepository containerRepository = ComponentRegistry.resolve(ContainerRepository.class);
    protected final ContainerMetadataRepository metadataRepository = ComponentRegistry
            .resolve(ContainerMetadataRepository.class);

    public ContainerTxnWrapperImpl() {
    }

    @Override
    public ZOSContainer addContainer(ZOSContainer container, JSONObject metadata)
            throws StratusException {
        try {
            // Metadata is keyed by the container id read after addContainer, so the id must be set
            // by then; with null metadata only the container is stored.
            this.containerRepository.addContainer(container);
            if (metadata != null) {
                metadataRepository.add(container.getContainerId(), metadata);
            }
            return container;
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }

    }

    @Override
    public void removeContainer(ZOSContainer container, boolean includeAll, long expiredAt)
            throws StratusException {
        try {
            // trashContainer runs before deleteContainer, and includeAll is passed to both calls;
            // if trashing throws, nothing is deleted.
            this.containerRepository.trashContainer(container, includeAll, expiredAt);
            this.containerRepository.deleteContainer(container, includeAll);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void updateContainer(ZOSContainer container) throws StratusException {
        try {
            this.containerRepository.updateContainer(container);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void updateMetadata(long containerId, JSONObject metadata) throws StratusException {
        try {
            // Only metadata rows are touched; the container record itself is not updated here.
            metadataRepository.update(containerId, metadata);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void removeMetadata(long containerId) throws StratusException {
        try {
            metadataRepository.removeAll(containerId);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void removeMetadataForAllVersions(ZOSContainer container)
            throws StratusException {
        try {
            // Removal is keyed by container name and bucket name rather than by container id.
            metadataRepository.removeAllByContainerName(container.getContainerName(),
                    container.getBucketName());
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void removeContainer(ZOSBucket bucket, long[] expiredContainerIds) throws StratusException {
        try {
            // The same trash-then-delete order applies to a batch of ids within one bucket; if
            // trashAllContainer throws, deleteAllContainer is not called.
            this.containerRepository.trashAllContainer(bucket, expiredContainerIds);
            this.containerRepository.deleteAllContainer(bucket, expiredContainerIds);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }
}
