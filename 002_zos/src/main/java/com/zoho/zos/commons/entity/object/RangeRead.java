/*
 * Prepares range reads of stored objects. setEncryptionIdForObject picks the key for an encrypted
 * object from the request, the bucket or the current service org, and writes it onto the object.
 * decryptFileForRangeRead then reads that encryption id to open the stored bytes at a plaintext
 * offset and return a decrypting stream. deCompressContent wraps a stream according to the
 * object's compression settings, and checkIfValidRange checks range bounds against the content
 * length. Unencrypted, uncompressed objects skip all of this and are streamed straight from
 * storage by rangeReadForNonEncryptedNonCompressedObjects.
 */
package com.zoho.zos.commons.entity.object;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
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

import org.apache.hadoop.fs.FSDataInputStream;
import org.json.JSONObject;

public class RangeRead {
    private static final Logger LOG = Logger.getLogger(RangeRead.class.getName());

    /**
     * Resolved once from ComponentRegistry per instance. It supplies the service id for storage
     * access, the refresh token for decryption and the check for whether encryption is configured.
     */
    private final ConfigurationService configurationService;

    public RangeRead() {
        this.configurationService = ComponentRegistry.resolve(ConfigurationService.class);
    }

    /**
     * Returns null instead of throwing on any failure, so callers must check for null. On success
     * the caller owns the returned decrypting stream and must close it.
     */
    public InputStream decryptFileForRangeRead(ZOSObject object, long offset) {
        InputStream objectStream = null;
        try {
            // The first stream is used only to read the IV header through the agent. That read
            // consumes it, so it is closed and a second stream is opened for the data.
            objectStream = this.getObjectStream(object);
            byte[] ivBytes;
            JSONObject returnJSON = FileEncryptAgent.getInstance().getIVBytes(object.getEncryptionId(), objectStream);
            // The agent's reply carries the IV under "iv" and the header size under "seekbytes".
            // The header size moves the seek past the header: for offset 1000 and seekbytes 16,
            // the data stream starts at byte 1016.
            ivBytes = (byte[]) returnJSON.get("iv");
            objectStream.close();
            // The cast below only works if fetchForRangeRead returns a Hadoop FSDataInputStream.
            // Any other stream type throws ClassCastException, which ends in the catch block and a
            // null result.
            objectStream = this.getObjectStream(object);
            ((FSDataInputStream) objectStream).seek(offset + returnJSON.getLong("seekbytes"));
            JSONObject json = FileEncryptAgent.getInstance().getDecryptInputStream(object.getEncryptionId(), objectStream, ivBytes, false, false, offset, configurationService.getEarRefreshToken());
            // From here on, objectStream is the decrypting stream that wraps the seeked raw
            // stream.
            objectStream = (InputStream) json.get("inputstream");
            LOG.info("Decrypted the file successfully");
            return objectStream;
        } catch (Exception e) {
            LOG.info("Cannot decrypt the file successfully" + e);
            if (objectStream != null) {
                try {
                    objectStream.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }
    }

    private InputStream getObjectStream(ZOSObject object) throws Exception {
        // A new DfsStorageService is built for every call, bound to this object and the configured
        // service id.
        StorageService storageService = new DfsStorageService(object,configurationService.getServiceId());
        return storageService.fetchForRangeRead();
    }

    public void rangeReadForNonEncryptedNonCompressedObjects(ZOSObject object, OutputStream os, long startRange, long endRange) throws StorageException {
        StorageService storageService = new DfsStorageService(object,configurationService.getServiceId());
        storageService.rangeRead(os, startRange, endRange);
    }

    /**
     * A stream is wrapped only when isCompressed() is true and the type is GZIP or DEFLATE; any
     * other type returns it unchanged. The GZIPInputStream constructor reads the gzip header at
     * once, so a bad header fails here and is rethrown as ZOSException.
     */
    public InputStream deCompressContent(ZOSObject object, InputStream stream) throws ZOSException {
        try {
            if (object.isCompressed()) {
                switch (object.getCompressionType()) {
                    case GZIP:
                        stream = new GZIPInputStream(stream);
                        break;
                    case DEFLATE:
                        stream = new InflaterInputStream(stream);
                        break;
                    default:
                        break;
                }
            }
            return stream;
        } catch (IOException e) {
            throw new ZOSException(e);
        }
    }

    /**
     * Changes only the encryption fields of an object that is encrypted; unencrypted objects, and
     * encryption types other than SSE_ZOS and SSE_C, pass through unchanged. It throws if the
     * object is encrypted but encryption is not configured.
     */
    public void setEncryptionIdForObject(ZOSBucket bucket, ZOSObject object, RangeReadObject rangeReadObject) throws ZOSException {
        if (object.isEncrypted()) {
            if (!this.configurationService.isEARConfigured()) {
                throw new ZOSException(
                        "trying to fetch an encrypted object, but no encryption agent is running to decrypt the file",
                        ZOSException.ErrorCode.ENCRYPTION_SERVICE_ERROR);
            }
            LOG.info("Object content encrypted");
            if (object.getEncryptionType() == EncryptionType.SSE_ZOS) {
                // -1 marks "no id supplied", so a request whose decryptionId is "-1" is handled
                // like one with no id. A non-numeric id throws NumberFormatException, which is not
                // a ZOSException.
                long decryptionKey = -1L;
                if (rangeReadObject.getDecryptionId() != null && !rangeReadObject.getDecryptionId().isEmpty()) {
                    decryptionKey = Long.parseLong(rangeReadObject.getDecryptionId());
                }
                if (decryptionKey != -1L) {
                    object.setUseCSKForEncryption(false);
                    object.setEncryptionId(decryptionKey);
                } else {
                    // Without an explicit id, the object can only be decrypted through the
                    // bucket's default encryption. The key id is then the bucket's dataspace id,
                    // or the current service org id, and must parse as a long.
                    if (!bucket.isDefaultEncryptionEnabled()) {
                        throw new ZOSException("Error decrypting file :: Invalid decryption key",
                                ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
                    } else {
                        String dataspaceId;
                        if (bucket.getDataspaceId() != null) {
                            dataspaceId = bucket.getDataspaceId();
                        } else {
                            dataspaceId = getCurrentDataspaceId().orElseThrow(()
                                    -> new ZOSException("unable to detect dataspaceId for decryption :: 'decryptionId' is required in objectInfo",
                                            ZOSException.ErrorCode.INVALID_PARAMS));
                        }
                        object.setUseCSKForEncryption(false);
                        object.setEncryptionId(Long.parseLong(dataspaceId));
                    }
                }
            }
            else if (object.getEncryptionType() == EncryptionType.SSE_C) {
                String clientDecryptionKey = null;
                if (rangeReadObject.getDecryptionCSK() != null) {
                    clientDecryptionKey = rangeReadObject.getDecryptionCSK();
                }
                // Only null is rejected, so an empty string passes through as the customer key.
                if (clientDecryptionKey == null) {
                    throw new ZOSException("Error decrypting file :: Invalid decryption key",
                            ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
                }
                object.setUseCSKForEncryption(true);
                object.setCustomerSuppliedEncryptionKey(clientDecryptionKey);
            }
        }
    }

    /**
     * Empty when IAMUtil has no current service org, which makes the caller fail with
     * INVALID_PARAMS.
     */
    private Optional<String> getCurrentDataspaceId() {
        ServiceOrg currentServiceOrg = IAMUtil.getCurrentServiceOrg();
        if (currentServiceOrg != null) {
            return Optional.of(currentServiceOrg.getZsoid());
        }
        return Optional.empty();
    }

    /**
     * Both ends are compared by absolute value, so a negative begin is judged by its size. With
     * contentLength 100, begin -99 and end 99 pass, while 100 or -100 throws. With contentLength 0
     * the limit is -1 and every range throws. The method never returns false; an invalid range
     * always throws.
     */
    public boolean checkIfValidRange(long rangeBegins, long rangeEnd, long contentLength) throws ZOSException {
        if (Math.abs(rangeBegins) > contentLength - 1 ||
            Math.abs(rangeEnd) > contentLength - 1) {
            throw new ZOSException("Invalid range specified", ZOSException.ErrorCode.INVALID_RANGE);
        }
        return true;
    }
}
