/*
 * Moves a set of objects to trash and then deletes them from the live object table, using an
 * object repository and a metadata repository resolved when the wrapper is constructed. Both trash
 * copies run before deleteAll, so they run while the rows are still present. A
 * PersistenceException from any step is rethrown wrapped in a StratusException.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.zos.commons.entity.object.ObjectMetadataRepository;
import com.zoho.zos.commons.entity.object.ObjectRepository;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.ObjectRemovalTxnWrapper;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.util.Arrays;
import java.util.logging.Logger;

public class ObjectRemovalTxnWrapperImpl implements ObjectRemovalTxnWrapper {
    private final ObjectRepository repository;
    private final ObjectMetadataRepository metadataRepository;

    private static final Logger LOG = Logger.getLogger(ObjectRemovalTxnWrapperImpl.class.getName());

    public ObjectRemovalTxnWrapperImpl() {
        repository = ComponentRegistry.resolve(ObjectRepository.class);
        metadataRepository = ComponentRegistry.resolve(ObjectMetadataRepository.class);
    }

    @Override
    public void remove(long[] objectIds) throws StratusException {
        try {
            // The Supplier form of LOG.info builds the message, including the full id list, only
            // when INFO logging is enabled.
            LOG.info(() -> String.format("Removing [%d] objects. Object IDs are [%s]", objectIds.length, Arrays.toString(objectIds)));
            repository.copyToTrash(objectIds);
            metadataRepository.copyAllToTrashByObjectId(objectIds);
            int numberOfAffectedRows = repository.deleteAll(objectIds);
            LOG.info(() -> String.format("[%d] objects deleted from ZOSObjects", numberOfAffectedRows));
        } catch (PersistenceException exception) {
            throw new StratusException(exception);
        }
    }
}
