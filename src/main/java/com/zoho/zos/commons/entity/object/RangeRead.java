/*
 * Serves partial reads of stored objects. decryptFileForRangeRead opens the object's stream twice:
 * once so the encryption agent can read the IV, and again, seeked to the requested offset plus the
 * agent-reported seekbytes, to wrap it in a decrypting stream.
 * rangeReadForNonEncryptedNonCompressedObjects instead asks the native store for only the
 * requested byte range and has a listener write the chunks to the output stream.
 * setEncryptionIdForObject sets the encryption id or customer key on the object, which decryption
 * later reads from it. deCompressContent wraps a stream by compression kind, and checkIfValidRange
 * rejects ranges outside the content length.
 */
package com.zoho.zos.commons.entity.object;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;
import com.zoho.zdfs.fs.FSDataInputStream;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.fs.FileReadListenerImpl;
import com.zoho.zos.commons.fs.StoreException;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.StorageService;
import com.zoho.zos.commons.service.impl.DfsStorageService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.hadoop.dfs.FileReadListener;
import org.json.JSONArray;
import org.json.JSONObject;

public class RangeRead {
    private static final Logger LOG = Logger.getLogger(RangeRead.class.getName());

    private static final String FILE_PATH = "filePath";
    private static final String BLOCK_ID = "blockId";
    private static final String BYTE_RANGES = "byteRanges";
    private static final String COMPRESSION_KIND = "compressionKind";
    private static final String COMPRESSION_TYPE = "none";

    /**
     * Resolved once per instance, this supplies the service id, the EAR refresh token and the
     * EAR-configured flag used below.
     */
    private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);

    /**
     *
     * @param object object whose stored content is decrypted, using its encryption id
     * @param offset seek byte
     * @return decrypted stream positioned at the offset, or null if decryption fails
     */
    public InputStream decryptFileForRangeRead(ZOSObject object, long offset) {
        InputStream objectStream = null;
        try {
            objectStream = getObjectStream(object);
            JSONObject returnJSON = FileEncryptAgent.getInstance().getIVBytes(object.getEncryptionId(), objectStream);

            byte[] ivBytes = (byte[]) returnJSON.get("iv");

            // Reading the IV consumed the first stream, so it is closed and a fresh stream is
            // opened for seeking.
            objectStream.close();

            // The seek target is the requested offset plus the agent's seekbytes, e.g. offset 100
            // with seekbytes 16 seeks to 116; the cast needs fetchForRangeRead to return an
            // FSDataInputStream, or the ClassCastException ends in a null return.
            objectStream = getObjectStream(object);
            ((FSDataInputStream) objectStream).seek(offset + returnJSON.getLong("seekbytes"));


            JSONObject json = FileEncryptAgent.getInstance().getDecryptInputStream(object.getEncryptionId(), objectStream, ivBytes, false, false, offset, configurationService.getEarRefreshToken());
            objectStream = (InputStream) json.get("inputstream");
            LOG.fine("Decrypted the file successfully");
            return objectStream;
        } catch (Exception e) {
            LOG.fine("Cannot decrypt the file successfully" + e);
            // Any failure closes whichever stream is current and falls through to null, so callers
            // must test the result for null rather than catch an exception.
            if (objectStream != null) {
                try {
                    objectStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    private InputStream getObjectStream(ZOSObject object) throws Exception {
        // Each call builds a new DfsStorageService for the object.
        StorageService storageService = new DfsStorageService(object, configurationService.getServiceId());
        return storageService.fetchForRangeRead();
    }

    /**
     * For non encrypted, non-compressed object, read only requested range chunks
     *
     * @throws StorageException
     */

    public void rangeReadForNonEncryptedNonCompressedObjects(ZOSObject object, OutputStream os, long startRange, long endRange) throws StorageException {
        StorageService storageService = new DfsStorageService(object, configurationService.getServiceId());

        // A single range string, e.g. start 0 and end 99 gives "0-99".
        JSONArray byteRange = new JSONArray().put(String.format("%d-%d", startRange, endRange));
        JSONObject rangeReadRequest = new JSONObject();
        rangeReadRequest.put(FILE_PATH, object.getObjectNameOnDisk());
        rangeReadRequest.put(BLOCK_ID, object.getBlockId());
        rangeReadRequest.put(BYTE_RANGES, byteRange);
        // The kind is always "none" because this path is only for uncompressed content.
        rangeReadRequest.put(COMPRESSION_KIND, COMPRESSION_TYPE);

        FileReadListener fileReadListener = new FileReadListenerImpl(os);

        try {
            storageService.getNativeStore().readChunksOfFile(rangeReadRequest, fileReadListener);
        } catch (StoreException e) {
            // The store error is rewrapped with its cause as DFS_ERROR; the finally block closes
            // the service on success and failure alike.
            throw new StorageException(e.getCause(), StorageException.ErrorCode.DFS_ERROR);
        } finally {
            storageService.close();
        }
    }

    /**
     * @param object carries the compression flag and compression kind
     * @param stream content to decompress
     * @return decompressed stream, or the given stream if the object is not compressed
     */
    public InputStream deCompressContent(ZOSObject object, InputStream stream) throws ZOSException {
        try {
            // Uncompressed objects and unmatched compression kinds return the given stream
            // unwrapped.
            if (object.isCompressed()) {
                switch (object.getCompressionType()) {
                    case GZIP:
                        // The GZIPInputStream constructor reads the gzip header at once, so a bad
                        // header throws here and is wrapped as a ZOSException.
                        stream = new GZIPInputStream(stream);
                        break;
                    case DEFLATE:
                        stream = new InflaterInputStream(stream);
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            throw new ZOSException(e);
        }

        return stream;
    }


    /**
     * Leaves unencrypted objects untouched and throws if an encrypted object is read while EAR is
     * not configured. For SSE_ZOS, a supplied decryptionId wins; otherwise a bucket with default
     * encryption supplies the bucket's dataspace id or, failing that, the current service org's
     * id. For SSE_C, the customer-supplied key is required. Every other case throws
     * OBJECT_IS_ENCRYPTED.
     */
    public void setEncryptionIdForObject(ZOSBucket bucket, ZOSObject object, RangeReadObject rangeReadObject) throws ZOSException {
        if (object.isEncrypted()) {
            if (!configurationService.isEARConfigured())
                throw new ZOSException("trying to fetch an encrypted object, but no encryption agent is running to decrypt the file", ZOSException.ErrorCode.ENCRYPTION_SERVICE_ERROR);

            LOG.fine("Object content encrypted");

            if (object.getEncryptionType() == EncryptionType.SSE_ZOS) {

                // -1 marks that no id was supplied; a null or empty decryptionId keeps it, and a
                // non-numeric one throws NumberFormatException.
                long decryptionKey = -1;
                if (rangeReadObject.getDecryptionId() != null && !rangeReadObject.getDecryptionId().isEmpty()) {
                    decryptionKey = Long.parseLong(rangeReadObject.getDecryptionId());
                }

                if (decryptionKey != -1) {
                    object.setUseCSKForEncryption(false);
                    object.setEncryptionId(decryptionKey);
                } else {
                    if (bucket.isDefaultEncryptionEnabled()) {
                        String dataspaceId;
                        if (bucket.getDataspaceId() != null) {
                            dataspaceId = bucket.getDataspaceId();
                        } else {
                            dataspaceId = getCurrentDataspaceId().orElseThrow(() -> new ZOSException("unable to detect dataspaceId for decryption :: 'decryptionId' is required in objectInfo", ZOSException.ErrorCode.INVALID_PARAMS));
                        }
                        object.setUseCSKForEncryption(false);
                        // The dataspace id itself is parsed as a long and used as the encryption
                        // id.
                        object.setEncryptionId(Long.parseLong(dataspaceId));
                    } else {
                        //throw decryption error
                        throw new ZOSException("Error decrypting file :: Invalid decryption key", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
                    }
                }
            } else if (object.getEncryptionType() == EncryptionType.SSE_C) {
                String clientDecryptionKey = null;
                if (rangeReadObject.getDecryptionCSK() != null) {
                    clientDecryptionKey = rangeReadObject.getDecryptionCSK();
                }

                if (clientDecryptionKey != null) {
                    object.setUseCSKForEncryption(true);
                    object.setCustomerSuppliedEncryptionKey(clientDecryptionKey);
                } else {
                    throw new ZOSException("Error decrypting file :: Invalid decryption key", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
                }
            }
        }
    }

    /**
     * This is empty when no service org is current, which makes the caller throw INVALID_PARAMS.
     */
    private Optional<String> getCurrentDataspaceId() {
        ServiceOrg currentServiceOrg = IAMUtil.getCurrentServiceOrg();
        if (currentServiceOrg != null) return Optional.of(currentServiceOrg.getZsoid());
        return Optional.empty();
    }

    /**
     * Math.abs makes negative values face the same bound: with contentLength 100, values from -99
     * to 99 pass and 100 or -100 throws. The method never returns false.
     */
    public boolean checkIfValidRange(long rangeBegins, long rangeEnd, long contentLength) throws ZOSException {
        if ((Math.abs(rangeBegins) > (contentLength - 1)) || (Math.abs(rangeEnd) > (contentLength - 1))) {
            throw new ZOSException("Invalid range specified", ZOSException.ErrorCode.INVALID_RANGE);
        }
        return true;
    }

}
