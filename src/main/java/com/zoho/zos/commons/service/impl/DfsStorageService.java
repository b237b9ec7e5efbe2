/*
 * Streams one object's bytes to and from a distributed file store, optionally through encryption,
 * and records the object's length, checksum and block in the metadata services once a write ends.
 * Each instance is bound to one ZOSObject and one ObjectStore. Reads build a file handle from the
 * object's big-file flag, resource id and partition, then read from the object's block id. store()
 * hands back an output stream that gets this instance as its WriteListener, and handleSuccess,
 * handleFailure and abort then use the dfsFile, oldDfsFile and oldBlockId values that store() left
 * in fields. User metadata must be set with setUserMetadata before handleSuccess runs for it to be
 * persisted.
 */
package com.zoho.zos.commons.service.impl;

import com.adventnet.dfs.ClientType;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;
import com.zoho.stratus.util.Assert;
import com.zoho.zdfs.fs.FSDataInputStream;
import com.zoho.zos.commons.dfs.AsyncDfsOperation;
import com.zoho.zos.commons.dfs.entity.DfsBigFile;
import com.zoho.zos.commons.dfs.entity.DfsFile;
import com.zoho.zos.commons.dfs.entity.DfsNormalFile;
import com.zoho.zos.commons.dfs.jobs.OldDfsFileCleanupJob;
import com.zoho.zos.commons.dfs.params.DfsFileReadParams;
import com.zoho.zos.commons.dfs.params.DfsFileWriteParams;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.StoreException;
import com.zoho.zos.commons.fs.support.DfsStore;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ObjectService;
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
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DfsStorageService implements StorageService, WriteListener {

    private static final Logger LOG = Logger.getLogger(DfsStorageService.class.getName());
    protected final ObjectStore dfsStore;
    protected final ZOSObject object;
    /**
     * Set only by setUserMetadata and read only when a write succeeds; for overwrites, user
     * metadata is replaced only when this is true.
     */
    private boolean overwriteUserMeta;
    private String newUserMetadata;
    /**
     * Captured by store() before an overwrite assigns a new resource id, so handleSuccess can
     * queue removal of the previous file from its previous block.
     */
    private DfsFile oldDfsFile;
    private String oldBlockId;
    /**
     * Handle for the file last read or written; each read and store() replace it, and
     * removeBytesWrittenSoFar deletes through it.
     */
    private DfsFile dfsFile;
    /**
     * Objects strictly larger than 67,108,864 bytes are stored as big files; an object of exactly
     * 64 MB stays a normal file.
     */
    private static final long BIG_FILE_THRESHOLD_BYTES = 64 * 1024 * 1024; //64 MB

    /**
     * Read-side constructor: the store is opened without the bucket's grid.
     */
    public DfsStorageService(ZOSObject object, String serviceId) throws StorageException {
        this(object, serviceId, false);
    }

    /**
     * With forWrite the store is also given the bucket's grid; any failure building the store is
     * rethrown as a StorageException with DFS_ERROR.
     */
    public DfsStorageService(ZOSObject object, String serviceId, boolean forWrite) throws StorageException {
        Assert.notNull(object, "object can not be null");
        Assert.notNull(serviceId, "serviceId is can not be null");
        this.object = object;
        try {
            if (forWrite) {
                dfsStore = new DfsStore(object.getBucket().getGuid(), serviceId, object.getBucket().getGrid());
                LOG.info(() -> String.format("storage path for the object [%s] in DFS is : %s/%s/%s", object.getKey(), object.getBucket().getGuid(), serviceId, object.getBucket().getGrid()));
            } else {
                dfsStore = new DfsStore(object.getBucket().getGuid(), serviceId);
            }
        } catch (Exception e) {
            throw new StorageException(e, StorageException.ErrorCode.DFS_ERROR);
        }
    }

    /**
     * Opens the store for a given client type rather than a grid; construction failures map to
     * DFS_ERROR as in the other constructors.
     */
    public DfsStorageService(ZOSObject object, String serviceId, ClientType clientType) throws StorageException {
        validateObjectAndServiceId(object, serviceId);
        this.object = object;
        try {
            dfsStore = new DfsStore(object.getBucket().getGuid(), serviceId, clientType);
        } catch (Exception e) {
            throw new StorageException(e, StorageException.ErrorCode.DFS_ERROR);
        }
    }

    /**
     * Uses an already built store, so no DFS_ERROR wrapping is needed here.
     */
    public DfsStorageService(ZOSObject object, ObjectStore dfsStore) {
        Assert.notNull(object, "object can not be null");
        Assert.notNull(dfsStore, "dfsStore can not be null");
        this.object = object;
        this.dfsStore = dfsStore;
    }

    @Override
    public ObjectStore getNativeStore() {
        return this.dfsStore;
    }

    @Override
    public InputStream fetchForRangeRead() throws StorageException {
        dfsFile = prepareDfsFileFromZosObject(object);
        try {
            InputStream dfsStream = dfsFile.read(DfsFileReadParams.builder()
                    .withStore(dfsStore)
                    .fromBlock(object.getBlockId())
                    .shouldAutoCloseClient(true)
                    .shouldDecompressGzip(false)
                    .build());
            return dfsStream;
        } catch (StoreException e) {
            LOG.log(Level.WARNING, "Error occurred when reading file from storage", e);
            // FILE_NOT_AVAILABLE and READ_OPERATION_FAILED are both reported as OBJECT_NOT_FOUND;
            // a rate-limit error keeps its own code and anything else becomes OTHER with the
            // store's message.
            if(StoreException.ErrorType.FILE_NOT_AVAILABLE.equals(e.getErrorType()) || StoreException.ErrorType.READ_OPERATION_FAILED.equals(e.getErrorType())) {
                throw new StorageException(e, StorageException.ErrorCode.OBJECT_NOT_FOUND);
            } else if (StoreException.ErrorType.RATE_LIMIT_ERROR.equals(e.getErrorType())) {
                throw new StorageException(e, StorageException.ErrorCode.RATE_LIMIT_EXCEEDED);
            } else {
                throw new StorageException(e.getMessage(), e, StorageException.ErrorCode.OTHER);
            }
        }

    }

    @Override
    public void rangeRead(OutputStream outputStream, long startRange, long endRange) throws StorageException {
        dfsFile = prepareDfsFileFromZosObject(object);
        try {
            InputStream dfsStream = dfsFile.read(DfsFileReadParams.builder()
                    .withStore(dfsStore)
                    .fromBlock(object.getBlockId())
                    .shouldAutoCloseClient(true)
                    .shouldDecompressGzip(false)
                    .build());
            // The cast depends on the read returning an FSDataInputStream, which is what allows
            // the seek to the start offset.
            FSDataInputStream fsDataInputStream = (FSDataInputStream) dfsStream;
            fsDataInputStream.seek(startRange);
            int BUF_SIZE = 4096;
            // endRange is inclusive, so 100..199 asks for 100 bytes. The buffer is capped at
            // 4096, so 0..9999 is read in 4096-byte pieces.
            long bytesToRead  = endRange - startRange + 1;
            byte[] buf = new byte[(int) Math.min(BUF_SIZE, bytesToRead)];
            long totalBytesRead = 0;
            int length;
            // Stops when the requested count is reached or the stream ends first, so a range
            // running past the end of the file writes fewer bytes without an error; for 0..9999
            // the third piece is min(4096, 1808) = 1808 bytes.
            while ((totalBytesRead < bytesToRead)
                    && (length = fsDataInputStream.read(buf, 0, (int) Math.min(buf.length, bytesToRead - totalBytesRead))) != -1) {
                outputStream.write(buf,0,length);
                totalBytesRead += length;
            }
        }  catch (StoreException e) {
            LOG.log(Level.WARNING, "Error occurred when reading file from storage", e);
            if(StoreException.ErrorType.FILE_NOT_AVAILABLE.equals(e.getErrorType()) || StoreException.ErrorType.READ_OPERATION_FAILED.equals(e.getErrorType())) {
                throw new StorageException(e, StorageException.ErrorCode.OBJECT_NOT_FOUND);
            } else if (StoreException.ErrorType.RATE_LIMIT_ERROR.equals(e.getErrorType())) {
                throw new StorageException(e, StorageException.ErrorCode.RATE_LIMIT_EXCEEDED);
            } else {
                throw new StorageException(e.getMessage(), e, StorageException.ErrorCode.OTHER);
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not get the desired range of bytes for file " + object.getKey(), e);
            throw new StorageException(e, StorageException.ErrorCode.IO_ERROR);
        } finally {
            // The store is closed whether the copy succeeds or fails.
            if(dfsStore != null) {
                dfsStore.close();
            }
        }
    }

    @Override
    public ZOSInputStream fetch(String kmsRefreshToken) throws StorageException {
        dfsFile = prepareDfsFileFromZosObject(object);
        try {
            InputStream dfsStream = dfsFile.read(DfsFileReadParams.builder()
                    .withStore(dfsStore)
                    .fromBlock(object.getBlockId())
                    .shouldAutoCloseClient(true)
                    .shouldDecompressGzip(false)
                    .build());
            // Off-premise, a customer-supplied key decrypts without the KMS refresh token,
            // otherwise the encryption id and token are used; on-premise the encryption id is
            // passed as a string with the token.
            if (object.isEncrypted()) {
                if(!CoreUtil.isOnPremiseEnabled()) {
                    if (object.isUseCSKForEncryption()) {
                    dfsStream = FileEncryptAgent.getInstance().getDecryptInputStream(object.getCustomerSuppliedEncryptionKey(), dfsStream, false);
                    } else {
                        dfsStream = FileEncryptAgent.getInstance().getDecryptInputStream(object.getEncryptionId(), dfsStream, false, kmsRefreshToken);
                    }
                } else {
                    dfsStream = FileEncryptAgent.getInstance().getDecryptInputStream(String.valueOf(object.getEncryptionId()), dfsStream, false, kmsRefreshToken);
                }
            }
            return new ZOSInputStream(dfsStream, false);
        } catch (IllegalArgumentException e) {
            throw new StorageException(e.getMessage(), StorageException.ErrorCode.ENCRYPTION_ERROR);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not get an encrypted output stream for file " + object.getKey(), e);
            throw new StorageException(e, StorageException.ErrorCode.IO_ERROR);
        } catch (EARException eare) {
            LOG.log(Level.WARNING, "Error while obtaining FileEncryptAgent instance", eare);
            throw new StorageException(eare, StorageException.ErrorCode.ENCRYPTION_ERROR);
        } catch (StoreException e) {
            LOG.log(Level.WARNING, "Error occurred when reading file from storage", e);
            if(StoreException.ErrorType.FILE_NOT_AVAILABLE.equals(e.getErrorType()) || StoreException.ErrorType.READ_OPERATION_FAILED.equals(e.getErrorType())) {
                throw new StorageException(e, StorageException.ErrorCode.OBJECT_NOT_FOUND);
            } else if (StoreException.ErrorType.RATE_LIMIT_ERROR.equals(e.getErrorType())) {
                throw new StorageException(e, StorageException.ErrorCode.RATE_LIMIT_EXCEEDED);
            } else {
                throw new StorageException(e.getMessage(), e, StorageException.ErrorCode.OTHER);
            }
        } catch (Exception e) {
            throw new StorageException(e.getMessage(), e, StorageException.ErrorCode.OTHER);
        } finally {
            if(dfsStore != null) {
                dfsStore.close();
            }
        }
    }


    @Override
    public ZOSOutputStream store(String kmsRefreshToken) throws StorageException {
        // On overwrite the current handle and block id are captured before a new monotonic
        // resource id is set, so the new bytes go to a new file and the old file stays until
        // cleanup is queued.
        if(object.isOverwrite()) {
            oldDfsFile = prepareDfsFileFromZosObject(object);
            oldBlockId = object.getBlockId();
            object.setResourceId(UIDService.monotonicID());
        }
        // Must run before the handle is built, because the big-file flag it sets decides which
        // kind of file is created.
        validateBigFile(object);
        dfsFile = prepareDfsFileFromZosObject(object);
        try {
            OutputStream dfsStream = getStoreStreamForWrite();
            // The encryption key choice mirrors fetch(), so a stream written here can be decrypted
            // there.
            if (object.isEncrypted()) {
                if(!CoreUtil.isOnPremiseEnabled()) {
                    if (object.isUseCSKForEncryption()) {
                        dfsStream = FileEncryptAgent.getInstance().getEncryptOutputStream(object.getCustomerSuppliedEncryptionKey(), dfsStream, false);
                    } else {
                        dfsStream = FileEncryptAgent.getInstance().getEncryptOutputStream(object.getEncryptionId(), dfsStream, false, kmsRefreshToken);
                    }
                } else {
                    dfsStream = FileEncryptAgent.getInstance().getEncryptOutputStream(String.valueOf(object.getEncryptionId()), dfsStream, false, kmsRefreshToken);
                }
            }
            // Passing this as the WriteListener connects the stream's outcome to handleSuccess and
            // handleFailure on this instance.
            return new ZOSOutputStream(dfsStream, this, WriteOperation.FRESH_WRITE, object.getCompressionType());
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not get an encrypted output stream for file " + object.getKey(), e);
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
        }catch (Exception e) {
            throw new StorageException(e.getMessage(), e, StorageException.ErrorCode.OTHER);
        }
    }

    /**
     * Sets the flag in both directions so a reused object does not keep a stale value; a declared
     * length of 100 MB becomes a big file with partition 0, and a length of 0 stays a normal file.
     */
    private void validateBigFile(ZOSObject object) {
        if (object.getContentLength() > BIG_FILE_THRESHOLD_BYTES) {
            LOG.info(() -> String.format("Object size [%d] is greater than big file threshold," +
                    " using DFS BigFile to store this object", object.getContentLength()));
            object.setBigFile(true);
            object.setPartitionId(0);
        } else {
            object.setBigFile(false);
        }
    }

    /**
     * The replication count comes from the object; gzip is off and a disaster-recovery copy is
     * requested.
     */
    private OutputStream getStoreStreamForWrite() throws Exception {
        DfsFileWriteParams params = DfsFileWriteParams.builder()
                .withStore(dfsStore)
                .withReplicationCount(object.getReplicationCount())
                .shouldCompressGzip(false)
                .shouldWriteToDr(true)
                .build();
        return dfsFile.write(params);
    }

    /**
     * Reads and writes both build the handle here, so the big-file flag, resource id, partition
     * and length must still match the values used at write time for a later read to find the file.
     */
    private DfsFile prepareDfsFileFromZosObject(ZOSObject object) {
        if (object.isBigFile()) {
            return DfsBigFile.builder()
                    .withDirectoryName(object.getResourceId())
                    .withFileName(object.getResourceId())
                    .withSizeBytes(object.getContentLength())
                    .build();
        }
        return DfsNormalFile.builder()
                .withPartitionId(object.getPartitionId())
                .withFileName(object.getResourceId())
                .build();
    }

    @Override
    public void handleSuccess(long contentLength, long compressedSize, String checksum) throws StorageException {
        // A declared length of 0 accepts any written size; otherwise a mismatch such as 1000
        // declared against 999 written deletes the written bytes, closes the store and throws
        // CONTENT_LENGTH_MISMATCH.
        if (object.getContentLength() != 0 && object.getContentLength() != contentLength) {
            removeBytesWrittenSoFar();
            close();
            throw new StorageException("Content length differs from actual bytes written", StorageException.ErrorCode.CONTENT_LENGTH_MISMATCH);
        }
        object.setContentLength(contentLength);
        object.setCompressedLength(compressedSize);
        object.setChecksum(checksum);
        object.setEtag(checksum);
        // The block id is read from the store after the write, since that is where the bytes ended
        // up.
        object.setBlockId(dfsStore.getBlockId());
        try {
            // For an overwrite the metadata is updated before the old file is queued for removal,
            // so if the update throws, the previous file is left in place.
            if (object.isOverwrite()) {
                updateMetadata();
                removeFromDiskSilently(oldDfsFile, oldBlockId);
            } else {
                persistMetadata();
            }
        } catch (Exception e) {
            // A duplicate-entry persistence error beneath the failure becomes OBJECT_EXISTS; every
            // other failure becomes DB_ERROR.
            if (e.getCause() instanceof PersistenceException) {
                PersistenceException.ErrorType errorType = ((PersistenceException) e.getCause()).getErrorType();
                if (errorType == PersistenceException.ErrorType.DUPLICATE_ENTRY) {
                    throw new StorageException(e, StorageException.ErrorCode.OBJECT_EXISTS);
                }
            }
            throw new StorageException(e, StorageException.ErrorCode.DB_ERROR);
        } finally {
            close();
            LOG.info(()->String.format("DFS file for the object [%s] stored successfully in this block [%s]", object.getKey(), object.getBlockId()));
        }
    }

    @Override
    public void handleFailure(Optional<? extends Throwable> cause) throws StorageException {
        removeBytesWrittenSoFar();
        close();
    }

    @Override
    public void abort() {
        try {
            handleFailure(Optional.empty());
        } catch (StorageException e) {
            LOG.log(Level.WARNING, "unable to cleanup", e);
        }
    }

    @Override
    public void close() {
        this.dfsStore.close();
    }

    /**
     * New-object path: the object row is added, then its user metadata keyed by object.getId(),
     * then the bucket's grid is updated with the new block id.
     */
    private void persistMetadata() throws StratusException {
        ObjectService objectService = ComponentRegistry.resolve(ObjectService.class);
        if (newUserMetadata != null) {
            object.setObjectUserMetadata(newUserMetadata);
        }
        objectService.add(object);
        if (object.hasUserMetadata()) {
            objectService.addUserMetadata(object.getId(), newUserMetadata);
        }
        BucketService bucketService = ComponentRegistry.resolve(BucketService.class);
        bucketService.updateBucketGrid(object.getBucket(), object.getBlockId());
    }

    /**
     * Overwrite path: the object row is updated in place, but user metadata is replaced only when
     * setUserMetadata asked for it.
     */
    private void updateMetadata() throws StratusException {
        ObjectService objectService = ComponentRegistry.resolve(ObjectService.class);
        if (object.isOverwrite() && overwriteUserMeta) {
            objectService.updateUserMetadata(object, newUserMetadata);
        }
        objectService.update(object);
        BucketService bucketService = ComponentRegistry.resolve(BucketService.class);
        bucketService.updateBucketGrid(object.getBucket(), object.getBlockId());
    }

    @Override
    public void setUserMetadata(String newUserMetadata, boolean overwriteUserMeta) {
        this.newUserMetadata = newUserMetadata;
        this.overwriteUserMeta = overwriteUserMeta;
    }

    /**
     * Uses the current handle and the store's current block id; the deletion is only submitted, so
     * this log line records the submission, not its completion.
     */
    private void removeBytesWrittenSoFar() {
        removeFromDiskSilently(dfsFile, dfsStore.getBlockId());
        LOG.log(Level.INFO, String.format("successfully deleted partially written file %s from block %s", object.getObjectNameOnDisk(), dfsStore.getBlockId()));
    }

    /**
     * Builds a cleanup job keyed by the store's service id and the bucket guid and hands it to the
     * asynchronous executor; nothing here waits for it.
     */
    private void removeFromDiskSilently(DfsFile file, String fromBlock) {
        OldDfsFileCleanupJob job = OldDfsFileCleanupJob.builder()
                .withTargetFile(file)
                .fromBlockId(fromBlock)
                .withServiceId(dfsStore.getServiceId())
                .withUserId(object.getBucket().getGuid())
                .build();
        AsyncDfsOperation.submit(job);
    }
}
