/*
 * Reads and writes one element's bytes through an ObjectStore client. When the element is
 * encrypted, the raw stream is wrapped in a FileEncryptAgent decrypting or encrypting stream,
 * using either the customer-supplied key or the encryption id with the KMS refresh token. For
 * writes it also serves as the WriteListener of the ZOSOutputStream it returns. On success it
 * records size, compressed length, checksum and block id on the element and persists metadata
 * according to the operation; on failure it deletes the partially written object. Store errors are
 * translated into StorageException codes, and the store client is closed when a read returns or
 * fails and when a write is reported as succeeded or failed.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;
import com.zoho.stratus.util.Assert;
import com.zoho.stratus.util.Exceptions;
import com.zoho.zos.commons.entity.element.ElementOperation;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.ObjectStoreFactory;
import com.zoho.zos.commons.fs.StoreException;
import com.zoho.zos.commons.service.ContainerElementTxnWrapper;
import com.zoho.zos.commons.service.StorageService;
import com.zoho.zos.commons.storage.JclZOSInputStream;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.commons.storage.WriteListener;
import com.zoho.zos.commons.storage.WriteOperation;
import com.zoho.zos.commons.storage.ZOSInputStream;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DfsService implements StorageService, WriteListener {

    private static final Logger LOG = Logger.getLogger(DfsStorageService.class.getName());
    /**
     * Each instance owns its own store client, which close() and the write handlers shut.
     */
    protected final ObjectStore dfsStore;
    protected final ZOSElement element;
    /**
     * Null for instances made with the two-argument constructor, in which case persistMetadata
     * writes nothing.
     */
    protected final ElementOperation operation;
    private Map<String, List<String>> duplicateCopies = new HashMap<String, List<String>>();

    public DfsService(final ZOSElement element, final String serviceId) throws StorageException {
        this(element, serviceId, false, null);
    }

    public DfsService(final ZOSElement element, final String serviceId, final boolean forWrite, final ElementOperation operation)
            throws StorageException {
        Assert.notNull(element, "element can not be null");
        Assert.notNull(serviceId, "serviceId is can not be null");
        this.element = element;
        this.operation = operation;
        try {
            // A write client is pinned to the container's current grid, while a read client is
            // chosen from guid and service id alone; any factory error becomes DFS_ERROR.
            if (forWrite) {
                this.dfsStore = ObjectStoreFactory.getStoreClient(this.element.getContainer().getGuid(),
                        serviceId, this.element.getContainer().getGrid());
            } else {
                this.dfsStore = ObjectStoreFactory.getStoreClient(this.element.getContainer().getGuid(),
                        serviceId);
            }
        } catch (final Exception e) {
            throw new StorageException(e, StorageException.ErrorCode.DFS_ERROR);
        }

    }

    @Override
    public ObjectStore getNativeStore() {
        return this.dfsStore;
    }

    @Override
    public ZOSInputStream fetch(String kmsRefreshToken) throws StorageException {
        try {
            final String key = this.element.getObjectNameOnDisk();
            InputStream dfsStream = this.dfsStore.read(key, this.element.getBlockId(), true, false);
            // CSK-encrypted elements are decrypted with the key stored on the element and ignore
            // kmsRefreshToken; other encrypted elements use the encryption id plus that token.
            if (this.element.isEncrypted()) {
                if (this.element.isUseCSKForEncryption()) {
                    dfsStream = FileEncryptAgent.getInstance().getDecryptInputStream(
                            this.element.getCustomerSuppliedEncryptionKey(), dfsStream,
                            false);
                } else {
                    dfsStream = FileEncryptAgent.getInstance().getDecryptInputStream(
                            this.element.getEncryptionId(), dfsStream, false,
                            kmsRefreshToken);
                }
            }
            // The global JCL switch picks which stream type wraps the data; both receive the same
            // arguments.
            if (ObjectStoreFactory.useJCL) {
                return new JclZOSInputStream(dfsStream, false);
            }
            return new ZOSInputStream(dfsStream, false);

        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException maps to ENCRYPTION_ERROR and carries only the message.
            throw new StorageException(e.getMessage(), StorageException.ErrorCode.ENCRYPTION_ERROR);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not get an encrypted output stream for file " //No I18N
                    + this.element.getElementName(), e);
            throw new StorageException(e, StorageException.ErrorCode.IO_ERROR);
        } catch (EARException eare) {
            LOG.log(Level.WARNING, "Error while obtaining FileEncryptAgent instance", eare);
            throw new StorageException(eare, StorageException.ErrorCode.ENCRYPTION_ERROR);
        }
        // Only File Not found case and the read operation failed case are mapped to OBJECT_NOT_FOUND
        catch (StoreException e) {
            LOG.log(Level.WARNING, "Error occurred when reading file from storage", e);
            if (StoreException.ErrorType.FILE_NOT_AVAILABLE.equals(e.getErrorType())
                    || StoreException.ErrorType.READ_OPERATION_FAILED.equals(e
                    .getErrorType())) {
                throw new StorageException(e, StorageException.ErrorCode.OBJECT_NOT_FOUND);
            } else {
                // Any other StoreException error type maps to OTHER and keeps the original message
                // and cause.
                throw new StorageException(e.getMessage(), e, StorageException.ErrorCode.OTHER);
            }
        } catch (Exception e) {
            throw new StorageException(e.getMessage(), e, StorageException.ErrorCode.OTHER);
        } finally {
            // This also runs after a stream has been built and returned, so the store client is
            // closed on every fetch outcome.
            if (this.dfsStore != null) {
                this.dfsStore.close();
            }
        }
    }

    @Override
    public ZOSOutputStream store(String kmsRefreshToken) throws StorageException {
        try {
            OutputStream dfsStream = getStoreStreamForWrite();
            if (this.element.isEncrypted()) {
                if (this.element.isUseCSKForEncryption()) {
                    dfsStream = FileEncryptAgent.getInstance().getEncryptOutputStream(
                            this.element.getCustomerSuppliedEncryptionKey(),
                            dfsStream, false);
                } else {
                    dfsStream = FileEncryptAgent.getInstance().getEncryptOutputStream(
                            this.element.getEncryptionId(), dfsStream, false,
                            kmsRefreshToken);
                }
            }

            // The element's overwrite flag picks both the store call in getStoreStreamForWrite and
            // the operation the output stream reports.
            WriteOperation operation = this.element.isOverwrite()
                    ? WriteOperation.OVERWRITE : WriteOperation.FRESH_WRITE;
            // Passing this registers handleSuccess, handleFailure and abort as the callbacks for
            // the write.
            return new ZOSOutputStream(dfsStream, this, operation, this.element.getCompressionType());
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not get an encrypted output stream for file " //No I18N
                    + this.element.getElementName(), e);
            throw new StorageException(e, StorageException.ErrorCode.IO_ERROR);
        } catch (EARException ex) {
            LOG.log(Level.WARNING, "Error while obtaining FileEncryptAgent instance.", ex);//No I18N
            throw new StorageException(ex, StorageException.ErrorCode.ENCRYPTION_ERROR);
        } catch (Exception e) {
            throw new StorageException(e.getMessage(), e, StorageException.ErrorCode.OTHER);
        }
    }

    private OutputStream getStoreStreamForWrite() throws Exception {
        OutputStream response;
        String fileOnDisk = this.element.getObjectNameOnDisk();
        // An overwrite targets the element's existing block id. A fresh write passes no block id,
        // and the block actually used is read back from dfsStore.getBlockId() in handleSuccess.
        if (this.element.isOverwrite()) {
            response = this.dfsStore.overwrite(fileOnDisk, this.element.getBlockId(),
                    this.element.getReplicationCount(), false, this.element.isRemoteWrite());
        } else {
            response = this.dfsStore.write(fileOnDisk, false,
                    this.element.getReplicationCount(), false, this.element.isRemoteWrite());
        }

        return response;
    }

    @Override
    public void handleSuccess(long contentLength, long compressedSize, String checksum)
            throws StorageException {
        // A size of zero means no expected length was set, so the check is skipped; an expected
        // 100 with 90 written deletes the bytes, closes the store and throws
        // CONTENT_LENGTH_MISMATCH.
        if( this.element.getSize() != 0L && this.element.getSize() !=  contentLength) {
            removeBytesWrittenSoFar();
            close();
            throw new StorageException("Content length differs from actual bytes written", StorageException.ErrorCode.CONTENT_LENGTH_MISMATCH);
        }
        this.element.setSize(contentLength);
        this.element.setCompressedLength(compressedSize);
        this.element.setChecksum(checksum);
        // The block id must be set before persisting, since ContainerElementTxnWrapperImpl derives
        // the container grid from it.
        this.element.setBlockId(this.dfsStore.getBlockId());
        try {
            persistMetadata();
        } catch (Exception e) {
            // On a metadata failure a fresh write's bytes are deleted, but an overwrite keeps
            // them.
            if (!this.element.isOverwrite()) {
                removeBytesWrittenSoFar();
            }
            throw new StorageException(e, StorageException.ErrorCode.DB_ERROR);
        } finally {
            close();
        }
    }

    @Override
    public void handleFailure(Optional<? extends Throwable> cause) throws StorageException {
        // The cause is not inspected; every failure deletes the written bytes and closes the
        // store.
        removeBytesWrittenSoFar();
        close();
    }

    @Override
    public void abort() {
        try {
            // Cleanup errors are logged and swallowed, so abort never throws a StorageException.
            handleFailure(Optional.empty());
        } catch (StorageException e) {
            LOG.log(Level.WARNING, "unable to cleanup", e);
        }
    }

    @Override
    public void close() {
        this.dfsStore.close();
    }

    @Override
    public void setUserMetadata(String newUserMetadata, boolean overwriteUserMeta) {

    }

    private void persistMetadata() throws StratusException {
        final ContainerElementTxnWrapper containerElementTxnWrapper = ComponentRegistry
                .resolve(ContainerElementTxnWrapper.class);
        // Any operation other than these three, including null, leaves the stored bytes without
        // writing metadata.
        if (this.operation == ElementOperation.ADD_ELEMENT) {
            containerElementTxnWrapper.addContainerElement(this.element);
        } else if (this.operation == ElementOperation.UPDATE_ELEMENT) {
            containerElementTxnWrapper.updateContainerElement(this.element);
        } else if (this.operation == ElementOperation.REPLACE_ELEMENT) {
            containerElementTxnWrapper.replaceContainerElement(this.element);
        }
    }

    private void removeBytesWrittenSoFar() {
        // Deletes from the block the store client reports, which covers fresh writes whose block
        // is not yet recorded on the element.
        removeFromDisk(this.element.getObjectNameOnDisk(), this.dfsStore.getBlockId());
        LOG.log(Level.INFO, String.format("successfully deleted partially written file %s from block %s", //No I18N
                this.element.getObjectNameOnDisk(), this.dfsStore.getBlockId()));
    }

    private boolean removeFromDisk(String name, String fromBlock) {
        try {
            // Delete errors are logged and turned into false instead of thrown, so cleanup paths
            // still close the store and raise their own error.
            this.dfsStore.delete(Collections.singletonList(name), fromBlock, false);
            return true;
        } catch (StoreException e) {
            LOG.warning(String.format("failed to remove file %s from %s because %s", name, fromBlock, Exceptions.stringifyException(e)));
        }
        return false;
    }

}
