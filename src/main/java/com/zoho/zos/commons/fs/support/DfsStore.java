/*
 * Implements ObjectStore on top of a pooled DFSClient: each constructor borrows a client from
 * DFSClientPool and close() returns it, so whoever holds an instance is responsible for closing
 * it, which try-with-resources allows because the class is AutoCloseable. Every operation
 * delegates straight to the client and converts any DFSException into a StoreException carrying
 * the same message and an error type mapped from the DFS error code. The static getStore factories
 * derive the client type from a grid id and take the service id from the registered
 * ConfigurationService. Deletes of file lists also log the files the client reports as not
 * deleted.
 */
package com.zoho.zos.commons.fs.support;

import com.adventnet.dfs.ClientType;
import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSClientPool;
import com.adventnet.dfs.DFSException;
import com.adventnet.dfs.FileInfo;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.StoreException;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.logging.Logger;

import org.apache.hadoop.dfs.FailedDeletionInfo;
import org.apache.hadoop.dfs.FileReadListener;
import org.json.JSONObject;

import static com.zoho.zos.commons.fs.StoreException.ErrorType.fromExceptionCode;

public class DfsStore implements ObjectStore, AutoCloseable {

    /**
     * Borrowed from DFSClientPool in the constructor and handed back only in close().
     */
    private final DFSClient dfsClient;
    private final String serviceId;

    private static final Logger LOG = Logger.getLogger(DfsStore.class.getName());

    /**
     * Borrows a general client for the bucket; if the pool throws, no client is held and the
     * failure surfaces as StoreException, so there is nothing to close.
     */
    public DfsStore(String bucketId, String serviceId) throws StoreException {
        try {
            dfsClient = DFSClientPool.getDFSClient(bucketId, serviceId);
            this.serviceId = serviceId;
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }

    /**
     * Borrows a client through the pool's write-oriented lookup, which also receives the grid id.
     */
    public DfsStore(String bucketId, String serviceId, String gridId) throws StoreException {
        try {
            dfsClient = DFSClientPool.getDFSClientForWrite(bucketId, serviceId, gridId);
            this.serviceId = serviceId;
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }


    /**
     * Borrows a client of an explicit ClientType; both getStore factories use this variant.
     */
    public DfsStore(String bucketId, String serviceId, ClientType clientType) throws StoreException {
        try {
            dfsClient = DFSClientPool.getDFSClient(bucketId, serviceId, clientType);
            this.serviceId = serviceId;
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }

    /**
     * Uses only the part of gridId before the first colon to find the client type, e.g. "g1:b7"
     * gives "g1", and a value without a colon is used whole. Any failure here, including a null
     * gridId or a StoreException from the constructor, is wrapped in ZOSException.
     */
    public static DfsStore getStore(ZOSBucket bucket, String gridId) throws ZOSException {
        try {
            String[] blockIdTokens = gridId.split(":");
            String gridIdString = blockIdTokens[0];
            int clientTypeVal = DFSClientPool.getDFSClientType(gridIdString);
            ClientType clientType = ClientType.getClientType(clientTypeVal);
            return new DfsStore(bucket.getGuid(), ComponentRegistry.resolve(ConfigurationService.class).getServiceId(), clientType);
        } catch (Exception e) {
            throw new ZOSException(e);
        }
    }

    /**
     * Same derivation as the bucket variant, keyed by the container's guid instead of a bucket's.
     */
    public static DfsStore getStore(ZOSContainer container, String gridId) throws ZOSException {
        try {
            String[] blockIdTokens = gridId.split(":");
            String gridIdString = blockIdTokens[0];
            int clientTypeVal = DFSClientPool.getDFSClientType(gridIdString);
            ClientType clientType = ClientType.getClientType(clientTypeVal);
            return new DfsStore(container.getGuid(), ComponentRegistry.resolve(ConfigurationService.class).getServiceId(), clientType);
        } catch (Exception e) {
            throw new ZOSException(e);
        }
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    @Override
    public InputStream read(JSONObject file) throws StoreException {
        try {
            return dfsClient.read(file);
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }

    @Override
    public OutputStream write(JSONObject file) throws StoreException {
        try {
            return dfsClient.write(file);
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }

    /**
     * Returns the client's own success flag, so a false result comes back as a value rather than
     * an exception.
     */
    @Override
    public boolean rename(String fileName, String blockId, String renameTo) throws StoreException {
        try {
            return dfsClient.rename(fileName, blockId, renameTo);
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }

    /**
     * After the client returns, failed names are logged rather than thrown, so a partial failure
     * does not reach the caller as an exception.
     */
    @Override
    public void deleteFiles(List<String> deletableFilesList, String blockId, boolean isBlocking) throws StoreException {
        try {
            FailedDeletionInfo failedDeletionInfo = dfsClient.deleteFiles(deletableFilesList, blockId, isBlocking);
            logPartiallyDeletedFiles(failedDeletionInfo);
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }

    @Override
    public void deleteFilesInstantly(List<String> deletableFilesList, String blockId, boolean isBlocking) throws StoreException {
        try {
            FailedDeletionInfo failedDeletionInfo = dfsClient.deleteFilesInstantly(deletableFilesList, blockId, isBlocking);
            logPartiallyDeletedFiles(failedDeletionInfo);
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }

    /**
     * Unlike the file-list deletes, no per-file result is inspected here.
     */
    @Override
    public void deleteDirectory(String directoryPath, boolean isBlocking) throws StoreException {
        try {
            dfsClient.deleteDirectory(directoryPath, isBlocking);
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }

    @Override
    public void deleteDirectoryInstantly(String directoryPath, boolean isBlocking) throws StoreException {
        try {
            dfsClient.deleteDirectoryInstantly(directoryPath, isBlocking);
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }

    /**
     * Always passes true as the client's third argument, so callers of this interface cannot
     * change that flag.
     */
    @Override
    public InputStream readZipEntry(String filePath, String blockId, String innerPath) throws StoreException {
        try {
            return dfsClient.readZipEntry(filePath, blockId, true, innerPath);
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }

    @Override
    public String getBlockId() {
        return dfsClient.getBlockId();
    }

    /**
     * Hands the client back to the pool rather than shutting it down.
     */
    @Override
    public void close() {
        DFSClientPool.returnDFSClient(dfsClient);
    }

    /**
     * endAtomicWrite and rollbackAtomicWrite take no path, so a session started here is tracked by
     * this store's single client and must be finished or undone on the same instance.
     */
    @Override
    public String startAtomicWrite(String path) throws StoreException {
        try {
            return dfsClient.startAtomicWrite(path);
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }

    @Override
    public String startAtomicWrite(String path, int dfsMaxWritesPerAtomicWrite) throws StoreException {
        try {
            return dfsClient.startAtomicWrite(path, dfsMaxWritesPerAtomicWrite);
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }

    @Override
    public void endAtomicWrite() throws StoreException {
        try {
            dfsClient.endAtomicWrite();
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }

    @Override
    public void rollbackAtomicWrite() throws StoreException {
        try {
            dfsClient.rollbackAtomicWrite();
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }

    @Override
    public FileInfo getLatestBlockID(String path) throws StoreException {
        try {
            return dfsClient.getLatestBlock(path);
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }

    /**
     * A null block id short-circuits to 0 without contacting the client.
     */
    @Override
    public long getBlockCount(String latestBlockID) throws StoreException {
        try {
            return latestBlockID == null ? 0l : dfsClient.getBlocksCount(latestBlockID);
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }

    /**
     * Results arrive through the listener rather than as a return value.
     */
    @Override
    public void readChunksOfFile(JSONObject query, FileReadListener listener) throws StoreException {
        try {
            dfsClient.readMultipleChunksOfFile(query, listener);
        } catch (DFSException e) {
            throw new StoreException(e.getMessage(), fromExceptionCode(e.getErrorCode()));
        }
    }

    /**
     * Logs at SEVERE only when the client reports failure and names at least one file, e.g. a
     * false result with [a, b] logs "a, b"; a false result with an empty list, or a true result,
     * logs nothing.
     */
    private void logPartiallyDeletedFiles(FailedDeletionInfo failedDeletionInfo) {
        List<String> failedFileNames = failedDeletionInfo.getFilenames();
        if(!failedDeletionInfo.getResult() && !failedFileNames.isEmpty()) {
            LOG.severe(() -> String.format("Deletion failed for the following dfs files: %s", String.join(", ", failedFileNames)));
        }
    }
}
