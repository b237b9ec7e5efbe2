/*
 * Stores and reads one element's bytes in DFS, wrapping the raw store streams with encryption or
 * decryption when the element is encrypted. store() decides between big-file and normal-file
 * layout and fixes the target file. It then returns an output stream with this object attached as
 * its write listener, so handleSuccess or handleFailure later act on the state that store() left
 * in the fields. On success the written length is checked, metadata and the bucket grid are
 * persisted, and an old version is queued for deletion. On failure the partly written file is
 * queued for deletion instead.
 */
package com.zoho.zos.commons.service.impl;

import com.adventnet.dfs.ClientType;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;
import com.zoho.stratus.util.Assert;
import com.zoho.zos.commons.dfs.AsyncDfsOperation;
import com.zoho.zos.commons.dfs.entity.DfsBigFile;
import com.zoho.zos.commons.dfs.entity.DfsFile;
import com.zoho.zos.commons.dfs.entity.DfsNormalFile;
import com.zoho.zos.commons.dfs.jobs.OldDfsFileCleanupJob;
import com.zoho.zos.commons.dfs.params.DfsFileReadParams;
import com.zoho.zos.commons.dfs.params.DfsFileWriteParams;
import com.zoho.zos.commons.entity.element.ElementOperation;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.StoreException;
import com.zoho.zos.commons.fs.support.DfsStore;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ContainerElementTxnWrapper;
import com.zoho.zos.commons.service.StorageService;
import com.zoho.zos.commons.service.UIDService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.commons.storage.WriteListener;
import com.zoho.zos.commons.storage.WriteOperation;
import com.zoho.zos.commons.storage.ZOSInputStream;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.CoreUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DfsService implements StorageService, WriteListener {
    private static final Logger LOG = Logger.getLogger(DfsStorageService.class.getName());
    protected final ObjectStore dfsStore;
    protected final ZOSElement element;
    protected final ElementOperation operation;
    /**
     * Location of the version being replaced, captured in store() before the resource id changes,
     * so handleSuccess can queue its removal once the new metadata is saved.
     */
    private DfsFile oldDfsFile;
    private String oldBlockId;
    /**
     * File being read or written, set by fetch() or store(); removeBytesWrittenSoFar deletes this
     * file when a write fails.
     */
    private DfsFile dfsFile;
    private Map<String, List<String>> duplicateCopies = new HashMap<>();

    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes; only sizes strictly greater use the big-file layout, so
     * a file of exactly 64 MB stays a normal file.
     */
    private static final long BIG_FILE_THRESHOLD_BYTES = 64 * 1024 * 1024L; // 64 MB threshold for big files

    public DfsService(ZOSElement zosElement, String serviceId) throws StorageException {
        // Builds a read-side store with a null operation; if a write then completes,
        // persistMetadata matches none of its operation branches and skips the container-element
        // call.
        this(zosElement, serviceId, false, null);
    }

    /**
     * forWrite selects the DfsStore constructor that also takes the container's grid; the read
     * side omits it. Any failure creating the store is rethrown as DFS_ERROR.
     */
    public DfsService(ZOSElement element, String serviceId, boolean forWrite, ElementOperation operation) throws StorageException {
        Assert.notNull(element,"element can not be null");
        Assert.notNull(serviceId,"serviceId is can not be null");

        this.element = element;
        this.operation = operation;
        try {
            if (forWrite) {
                this.dfsStore = new DfsStore(element.getContainer().getGuid(), serviceId, element.getContainer().getGrid());
                LOG.info(() -> String.format("storage path for the element [%s] in DFS is : %s/%s/%s", element.getElementName(),
                        element.getContainer().getGuid(), serviceId, element.getContainer().getGrid()));
            } else {
                this.dfsStore = new DfsStore(element.getContainer().getGuid(), serviceId);
            }
        } catch (Exception e) {
            throw new StorageException(e, StorageException.ErrorCode.DFS_ERROR);
        }
    }

    /**
     * Wraps an already built store instead of creating one; operation may be null.
     */
    public DfsService(ZOSElement zosElement, ObjectStore dfsStore, ElementOperation operation){
        Assert.notNull(zosElement, "ZosElement can not be null");
        Assert.notNull(dfsStore,"dfsStore can not be null");
        this.element = zosElement;
        this.dfsStore = dfsStore;
        this.operation = operation;
    }

    /**
     * Same as the other constructors, but the store is created for the given DFS client type.
     */
    public DfsService(ZOSElement zosElement, String serviceId, ClientType clientType, ElementOperation operation) throws StorageException{
        validateElementAndServiceId(zosElement, serviceId);
        this.element = zosElement;
        this.operation = operation;
        try {
            this.dfsStore = new DfsStore(element.getContainer().getGuid(), serviceId, clientType);
        } catch (Exception e) {
            throw new StorageException(e, StorageException.ErrorCode.DFS_ERROR);
        }
    }

    @Override
    public ObjectStore getNativeStore() {
        return this.dfsStore;
    }

    @Override
    public ZOSInputStream fetchForRangeRead() throws StorageException {
        return null;
    }

    @Override
    public void rangeRead(OutputStream outputStream, long startRange, long endRange) throws StorageException {
        // Range reads are not supported here; every call fails with ErrorCode.OTHER.
        throw new StorageException("Unsupported Operation", StorageException.ErrorCode.OTHER);
    }

    @Override
    public ZOSInputStream fetch(String kmsRefreshToken) throws StorageException {
        // The descriptor is rebuilt from the element's bigFile flag, resource id, partition and
        // size, so these must match what store() recorded for the bytes to be found.
        dfsFile = prepareDfsFileFromZosElement(element);
        try {
            // Reads from the block id saved on the element, with gzip decompression turned off.
            InputStream dfsStream = dfsFile.read(DfsFileReadParams
                    .builder()
                    .withStore(dfsStore)
                    .fromBlock(element.getBlockId())
                    .shouldAutoCloseClient(true)
                    .shouldDecompressGzip(false)
                    .build());

            // Off premise the key is the customer-supplied key or the encryption id plus KMS
            // token; on premise the encryption id is passed as a string with the token.
            if (element.isEncrypted()) {
                if (!CoreUtil.isOnPremiseEnabled()) {
                    if (element.isUseCSKForEncryption()) {
                        dfsStream = FileEncryptAgent.getInstance().getDecryptInputStream(element.getCustomerSuppliedEncryptionKey(), dfsStream, false);
                    } else {
                        dfsStream = FileEncryptAgent.getInstance().getDecryptInputStream(element.getEncryptionId(), dfsStream, false, kmsRefreshToken);
                    }
                } else {
                    dfsStream = FileEncryptAgent.getInstance().getDecryptInputStream(String.valueOf(element.getEncryptionId()), dfsStream, false, kmsRefreshToken);
                }
            }
            return new ZOSInputStream(dfsStream, false);
        } catch (IllegalArgumentException e) {
            throw new StorageException(e.getMessage(), StorageException.ErrorCode.ENCRYPTION_ERROR);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not get an encrypted output stream for file " + element.getElementName(), e);
            throw new StorageException(e, StorageException.ErrorCode.IO_ERROR);
        } catch (EARException eare) {
            LOG.log(Level.WARNING, "Error while obtaining FileEncryptAgent instance", eare);
            throw new StorageException(eare, StorageException.ErrorCode.ENCRYPTION_ERROR);
        } catch (StoreException e) {
            LOG.log(Level.WARNING, "Error occurred when reading file from storage", e);
            // A missing file and a failed read are both reported to callers as OBJECT_NOT_FOUND.
            if (StoreException.ErrorType.FILE_NOT_AVAILABLE.equals(e.getErrorType()) || StoreException.ErrorType.READ_OPERATION_FAILED.equals(e.getErrorType())) {
                throw new StorageException(e, StorageException.ErrorCode.OBJECT_NOT_FOUND);
            } else if (StoreException.ErrorType.RATE_LIMIT_ERROR.equals(e.getErrorType())) {
                throw new StorageException(e, StorageException.ErrorCode.RATE_LIMIT_EXCEEDED);
            } else {
                throw new StorageException(e.getMessage(), e, StorageException.ErrorCode.OTHER);
            }
        } catch (Exception e) {
            throw new StorageException(e.getMessage(), e, StorageException.ErrorCode.OTHER);
        } finally {
            // Runs on every exit, including the successful return of the stream.
            if (dfsStore != null) {
                dfsStore.close();
            }
        }
    }

    @Override
    public ZOSOutputStream store(String kmsRefreshToken) throws StorageException {
        // The old file and block must be captured before the resource id changes, because file
        // names come from the resource id; the new version is then written under a different name,
        // and the old one stays until cleanup.
        if(element.isOverwrite()){
            oldDfsFile = prepareDfsFileFromZosElement(element);
            oldBlockId = element.getBlockId();
            element.setResourceId(UIDService.monotonicID()); //generate new resourceid for new version
        }

        // Must run before dfsFile is built, since it sets the bigFile flag and partition id that
        // prepareDfsFileFromZosElement reads. Example: a 100 MB element becomes a DfsBigFile in
        // partition 0.
        validateBigFile(element);
        dfsFile = prepareDfsFileFromZosElement(element);

        try {
            OutputStream dfsStream = getStoreStreamForWrite();

            if (element.isEncrypted()) {
                if (!CoreUtil.isOnPremiseEnabled()) {
                    if (element.isUseCSKForEncryption()) {
                        dfsStream = FileEncryptAgent.getInstance().getEncryptOutputStream(element.getCustomerSuppliedEncryptionKey(), dfsStream, false);
                    } else {
                        dfsStream = FileEncryptAgent.getInstance().getEncryptOutputStream(element.getEncryptionId(), dfsStream, false, kmsRefreshToken);
                    }
                } else {
                    dfsStream = FileEncryptAgent.getInstance().getEncryptOutputStream(String.valueOf(element.getEncryptionId()), dfsStream, false, kmsRefreshToken);
                }
            }

            // Passing this as the listener ties the stream's completion to handleSuccess or
            // handleFailure below.
            return new ZOSOutputStream(dfsStream, this, WriteOperation.FRESH_WRITE, element.getCompressionType());

        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not get an encrypted output stream for file " + element.getElementName(), e);
            throw new StorageException(e, StorageException.ErrorCode.IO_ERROR);
        } catch (EARException ex) {
            LOG.log(Level.WARNING, "Error while obtaining FileEncryptAgent instance.", ex);
            throw new StorageException(ex, StorageException.ErrorCode.ENCRYPTION_ERROR);
        } catch (StoreException e) {
            if (StoreException.ErrorType.RATE_LIMIT_ERROR.equals(e.getErrorType())) {
                throw new StorageException(e, StorageException.ErrorCode.RATE_LIMIT_EXCEEDED);
            } else {
                throw new StorageException(e.getMessage(), e, StorageException.ErrorCode.OTHER);
            }
        } catch (Exception e) {
            throw new StorageException(e.getMessage(), e, StorageException.ErrorCode.OTHER);
        }
    }

    private OutputStream getStoreStreamForWrite() throws Exception{
        // Replication count comes from the element; gzip is off and the write is also sent to DR.
        DfsFileWriteParams params = DfsFileWriteParams.builder()
                .withStore(dfsStore)
                .withReplicationCount(element.getReplicationCount())
                .shouldCompressGzip(false)
                .shouldWriteToDr(true)
                .build();
        return dfsFile.write(params);
    }

    private DfsFile prepareDfsFileFromZosElement(ZOSElement element){

        // Big files use the resource id as both directory and file name and carry the size; normal
        // files use the partition id and the resource id.
        if(element.isBigFile()){
            return DfsBigFile.builder()
                    .withDirectoryName(element.getResourceId())
                    .withFileName(element.getResourceId())
                    .withSizeBytes(element.getSize())
                    .build();
        }

        return DfsNormalFile.builder()
                .withPartitionId(element.getPartitionId())
                .withFileName(element.getResourceId())
                .build();
    }

    private void validateBigFile(ZOSElement element) {
        // A size of 0 or anything up to 67,108,864 bytes clears the flag and leaves the partition
        // id unchanged.
        if (element.getSize() > BIG_FILE_THRESHOLD_BYTES) {
            LOG.info(()-> String.format("Element size [%d] is greater than big file threshold, using DFS BigFile to store this element", element.getSize()));
            element.setBigFile(true);
            element.setPartitionId(0);
        } else {
            element.setBigFile(false);
        }
    }

    @Override
    public void handleSuccess(long contentLength, long compressedSize, String checksum) throws StorageException {
        // A declared size of 0 skips the check and accepts any length. Example: declared 1000,
        // written 900, so the new bytes are queued for removal, the store is closed and
        // CONTENT_LENGTH_MISMATCH is thrown.
        if (element.getSize() != 0 && element.getSize() != contentLength) {
            removeBytesWrittenSoFar();
            close();
            throw new StorageException("Content length differs from actual bytes written", StorageException.ErrorCode.CONTENT_LENGTH_MISMATCH);
        }
        element.setSize(contentLength);
        element.setCompressedLength(compressedSize);
        element.setChecksum(checksum);
        // The block id is read from the store after the write, so the metadata points to the block
        // where the bytes actually landed.
        element.setBlockId(dfsStore.getBlockId());
        try {
            persistMetadata();
            // The old version is queued for removal only after persistMetadata succeeds; if
            // persisting throws, the old version is kept and the new bytes are removed instead,
            // with the error raised as DB_ERROR.
            if(element.isOverwrite()) {
                removeFromDiskSilently(oldDfsFile, oldBlockId);
            }
        } catch (Exception e) {
            removeBytesWrittenSoFar();
            throw new StorageException(e, StorageException.ErrorCode.DB_ERROR);
        }finally {
            // Closes the store on both the success and the DB_ERROR path.
            close();
            LOG.info(()-> String.format("DFS file for the element [%s] stored successfully in this block [%s]", element.getElementName(), element.getBlockId()));
        }
    }

    @Override
    public void handleFailure(Optional<? extends Throwable> cause) throws StorageException {
        // The cause is ignored; every failure removes the partial file and closes the store.
        removeBytesWrittenSoFar();
        close();
    }

    @Override
    public void abort() {
        try {
            // Runs the failure cleanup with no cause and logs, rather than rethrows, any
            // StorageException.
            handleFailure(Optional.empty());
        } catch (StorageException e) {
            LOG.log(Level.WARNING, "unable to cleanup", e);
        }
    }

    @Override
    public void close() {
        dfsStore.close();
    }

    @Override
    public void setUserMetadata(String newUserMetadata, boolean overwriteUserMeta) {

    }

    private void persistMetadata() throws StratusException {
        ContainerElementTxnWrapper txnWrapper = ComponentRegistry.resolve(ContainerElementTxnWrapper.class);
        // The operation picks add, update or replace; null or any other value writes no container
        // element, but the bucket update below still runs.
        if (operation == ElementOperation.ADD_ELEMENT) {
            txnWrapper.addContainerElement(element);
        } else if (operation == ElementOperation.UPDATE_ELEMENT) {
            txnWrapper.updateContainerElement(element);
        } else if (operation == ElementOperation.REPLACE_ELEMENT){
            txnWrapper.replaceContainerElement(element);
        }

        // Thrown after the container element may already have been written; handleSuccess turns it
        // into DB_ERROR and removes the new bytes.
        if(element.getBucket() == null) {
            throw new StratusException("ZOSBucket instance is null, cannot update latest Grid Id for bucket");
        }
        BucketService bucketService = ComponentRegistry.resolve(BucketService.class);
        // Records the block just written as the bucket's latest grid.
        bucketService.updateBucketGrid(element.getBucket(), element.getBlockId());
    }

    private void removeBytesWrittenSoFar() {
        // Targets dfsFile in the store's current block; removal is queued through
        // removeFromDiskSilently, not done inline.
        removeFromDiskSilently(dfsFile, dfsStore.getBlockId());
        LOG.log(Level.INFO, String.format("successfully deleted partially written file %s from block %s", element.getObjectNameOnDisk(), dfsStore.getBlockId()));
    }

    private void removeFromDiskSilently(DfsFile file, String fromBlock){
        // The job carries the store's service id and uses the container guid as the user id, so it
        // can locate the file in the same DFS space.
        OldDfsFileCleanupJob job = OldDfsFileCleanupJob.builder()
                .withTargetFile(file)
                .fromBlockId(fromBlock)
                .withServiceId(dfsStore.getServiceId())
                .withUserId(element.getContainer().getGuid())
                .build();
        // Submitted for asynchronous execution; no deletion result comes back to the caller.
        AsyncDfsOperation.submit(job);
    }

}
