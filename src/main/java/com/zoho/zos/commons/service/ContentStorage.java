package com.zoho.zos.commons.service;

import com.zoho.stratus.util.Streams;
import com.zoho.zos.commons.dfs.DfsFileJsonInfo;
import com.zoho.zos.commons.dfs.entity.DfsNormalFile;
import com.zoho.zos.commons.dfs.params.DfsFileReadParams;
import com.zoho.zos.commons.dfs.params.DfsFileWriteParams;
import com.zoho.zos.commons.exceptions.ContentStorageException;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.support.DfsStore;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This ContentStorage class is responsible for writing and read content to/from storage.
 */
public class ContentStorage {
    /**
     * Stateless utility. Every call opens its own DfsStore and closes it before returning.
     */
    private static final Logger LOG = Logger.getLogger(ContentStorage.class.getName());

    /**
     * Writes the bytes into object store.
     *
     * @param service - Service id of the file
     * @param userId  - Author or user id
     * @param key     - target key
     * @param data    - binary data to be stored
     * @return - blockId for the stored record or null
     * @throws ContentStorageException if failed to write content
     */
    public static String writeBytes(String userId, String service, String key, byte[] data) throws ContentStorageException {
        // A null array throws NullPointerException in the ByteArrayInputStream constructor, which
        // is outside the try block.
        return writeStream(userId, service, key, new ByteArrayInputStream(data));
    }

    /**
     * Writes the stream into object store.
     *
     * @param service - Service id of the file
     * @param userId  - Author or user id
     * @param key     - target key
     * @param inputStream    - binary data to be stored
     * @return - blockId for the stored record
     * @throws ContentStorageException if failed to write content
     */
    public static String writeStream(String userId, String service, String key, InputStream inputStream) throws ContentStorageException {
        // Read in the finally block but returned only when no exception escapes. A failed write
        // therefore never returns a block id.
        String blockId = null;
        ObjectStore objectStore = null;
        OutputStream os = null;
        // Closing this wrapper also closes the caller's stream, so this method takes ownership of
        // inputStream.
        BufferedInputStream is = new BufferedInputStream(inputStream);
        try {
            objectStore = getObjectStore(userId, service);
            DfsNormalFile dfsFile = DfsNormalFile.builder()
                    .withFileName(key).build();
            DfsFileWriteParams dfsFileWriteParams = DfsFileWriteParams.builder()
                    .withStore(objectStore).build();
            JSONObject json = DfsFileJsonInfo.forWrite(dfsFile, dfsFileWriteParams);
            os = objectStore.write(json);

            int read = 0;
            // Copies in 4096-byte chunks; 10000 bytes are written as 4096, 4096 and 1808.
            byte[] bytes = new byte[4096];
            while ((read = is.read(bytes)) != -1) {
                os.write(bytes, 0, read);
            }
            os.close();
            os = null;
        } catch (Exception e) {
            // Any failure, including IOExceptions from the copy loop, becomes a
            // ContentStorageException carrying the original message.
            throw new ContentStorageException(e.getMessage());
        } finally {
            // The output stream was obtained from objectStore, so it is closed before the block id
            // is read and the store itself is closed.
            closeQuietly(os);
            closeQuietly(is);
            if (objectStore != null) {
                blockId = objectStore.getBlockId();
                objectStore.close();
            }
        }
        return blockId;
    }

    /**
     * Reads the file from content storage and returns its bytes.
     *
     * @param service     - service id for the content operation
     * @param userId      - userId of the file
     * @param key         - path for the file
     * @param blockId     - block id of the file
     * @return - byte array
     * @throws ContentStorageException if failed to read content
     */
    public static byte[] readBytes(String userId, String service, String key, String blockId) throws ContentStorageException {
        try {
            // IOExceptions raised while draining the stream are wrapped with the original as
            // cause.
            return Streams.readAll(readStream(userId, service, key, blockId));
        } catch (IOException exception) {
            throw new ContentStorageException("Unable to read bytes from content stream", exception);
        }
    }

    /**
     * Reads the file from content storage and returns the stream.
     *
     * @param service - service id for the content operation
     * @param userId  - userId of the file
     * @param key     - path for the file
     * @param blockId - block id of the file
     * @return - stream
     * @throws ContentStorageException if failed to read content
     */
    public static InputStream readStream(String userId, String service, String key, String blockId) throws ContentStorageException {
        ObjectStore objectStore = null;
        InputStream is = null;
        try {
            objectStore = getObjectStore(userId, service);
            DfsNormalFile dfsFile = DfsNormalFile.builder()
                    .withFileName(key).build();
            DfsFileReadParams dfsFileRParams = DfsFileReadParams.builder()
                    .withStore(objectStore)
                    .fromBlock(blockId)
                    .shouldAutoCloseClient(true)
                    .build();
            JSONObject json = DfsFileJsonInfo.forRead(dfsFile, dfsFileRParams);
            is = objectStore.read(json);
        } catch (Exception e) {
            throw new ContentStorageException(e.getMessage());
        } finally {
            if (objectStore != null) {
                objectStore.close();
            }
        }
        return is;
    }

    /**
     * Removes the file present in the given service & userId
     *
     * @param service - service id of the biz operation
     * @param userId  - userId of the object
     * @param fileName     - path for the file
     * @param blockId - block id of the file
     * @throws ContentStorageException if failed to remove content
     */
    public static void remove(String userId, String service, String fileName, String blockId) throws ContentStorageException {
        ObjectStore objectStore = null;
        try {
            objectStore = getObjectStore(userId, service);
            // Deletes a single file, fileName, within the given block.
            objectStore.deleteFiles(Collections.singletonList(fileName), blockId, true);
        } catch (Exception e) {
            throw new ContentStorageException(e.getMessage());
        } finally {
            if (objectStore != null) {
                objectStore.close();
            }
        }
    }

    /**
     * The userId argument becomes the dataspace and the service argument the namespace; callers
     * pass them in that order.
     */
    private static ObjectStore getObjectStore(String dataspace, String namespace) throws Exception {
        return new DfsStore(dataspace, namespace);
    }

    /**
     * Null is ignored. Only IOException is logged and swallowed; runtime exceptions still
     * propagate.
     */
    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            LOG.log(Level.SEVERE, String.format("Error occurred when closing stream: %s", e.getMessage()));
        }
    }
}
