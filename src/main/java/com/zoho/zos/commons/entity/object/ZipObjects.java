/*
 * Builds a single zip of a bucket's matching objects in one call, without continuation tokens. The
 * selection always starts at the first row, uses the current time as the cutoff, and stops at
 * MAX_ZIP_ENTRIES objects or before the total size would reach MAX_ZIP_SIZE. Selection state is
 * kept in local variables, so one instance can be called repeatedly. Storage failures are logged
 * and the object is skipped, while persistence and I/O failures reach the caller wrapped in
 * ZOSException.
 */
package com.zoho.zos.commons.entity.object;

import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.commons.service.StorageService;
import com.zoho.zos.commons.service.ZipService;
import com.zoho.zos.commons.service.impl.DfsStorageService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.commons.storage.ZOSInputStream;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.CoreUtil;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@Deprecated
public class ZipObjects {
    private static final Logger LOG = Logger.getLogger(ZipObjects.class.getName());

    private final ObjectService objectService;
    private final ConfigurationService configurationService;
    private final ObjectRepository objectRepository;
    private final BucketRepository bucketRepository;
    public final ZipService zipService;

    /**
     * Serves both as the entry cap and as the page size for each repository fetch.
     */
    private static final int MAX_ZIP_ENTRIES = 500;

    /**
     * Read once when the class loads; the selected objects' summed content length stays strictly
     * below it.
     */
    private static final long MAX_ZIP_SIZE = CoreUtil.getMaxZipSize();

    public ZipObjects() {
        this.objectService = ComponentRegistry.resolve(ObjectService.class);
        this.configurationService = ComponentRegistry.resolve(ConfigurationService.class);
        this.objectRepository = ComponentRegistry.resolve(ObjectRepository.class);
        this.bucketRepository = ComponentRegistry.resolve(BucketRepository.class);
        this.zipService = ComponentRegistry.resolve(ZipService.class);
    }

    public void zipMultipleObjects(ZipObjectsPayload payload, OutputStream os) throws ZOSException, IOException {
        // The zip stream wraps os from the start, so os is closed on every exit, including a
        // missing bucket or an empty selection.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(os)) {
            String bucketName = payload.getBucketName();
            ZOSBucket bucket = bucketRepository.find(bucketName);
            if (bucket == null) {
                throw new ZOSException("Bucket not found", ZOSException.ErrorCode.BUCKET_NOT_FOUND);
            }
            List<ZOSObject> zipObject = findObjectsToZip(payload, bucket);
            // Nothing matched or fit within the limits, so the method returns early; the zip
            // stream is still closed by the try-with-resources.
            if(zipObject.isEmpty()){
                LOG.info(() -> "No objects can be zipped as the objectsList is empty");
                return;
            }
            InputStream uncompressedInputStream = null;
            Optional<Integer> filePathTrimLength = payload.getFilePathTrimLength();
            for (ZOSObject object : zipObject) {
                // A failure after the entry is started is passed to the caller, as the entry is cut.
                boolean entryStarted = false;
                try {
                    if (object == null) {
                        throw new ZOSException(String.format("Object cannot be null in bucket %s: ", bucketName),
                                    ZOSException.ErrorCode.KEY_NOT_FOUND);
                    }
                    String zipEntryKey = zipService.getZipEntryKey(object, payload);
                    if (filePathTrimLength.isPresent()) {
                        // Drops leading characters: "docs/a.txt" with a trim of 5 gives "a.txt". A
                        // trim longer than the key throws before the entry starts, and that object
                        // is skipped.
                        zipEntryKey = zipEntryKey.substring(filePathTrimLength.get());
                    }
                    LOG.info(String.format("object-key : %s", zipEntryKey));
                    setEncryption(object, payload, bucket);
                    uncompressedInputStream = getUncompressedInputStream(object);
                    ZipEntry file = new ZipEntry(zipEntryKey);
                    zipOutputStream.putNextEntry(file);
                    entryStarted = true;
                    // Copies in 1 KB chunks until read returns -1.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = uncompressedInputStream.read(buffer)) > 0) {
                        zipOutputStream.write(buffer, 0, len);
                    }
                } catch (StorageException e) {
                    LOG.log(Level.WARNING, e, () -> String.format("Skipping object due to StorageException", object.getKey()));
                    LOG.info("Inside storage exception : " + object.getKey());
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Exception generating zip stream", e);
                    if (entryStarted) {
                        throw e;
                    }
                } finally {
                    LOG.info("Closing uncompressedInputStream: " + object.getKey());
                    // Closing in finally releases each fetched stream whether or not its copy
                    // completed.
                    if (uncompressedInputStream != null) {
                        uncompressedInputStream.close();
                    }
                }
            }

        } catch (PersistenceException | IOException e) {
            throw new ZOSException(e);
        }
    }

    /**
     * Fetches stored bytes through DFS storage and undoes GZIP or DEFLATE compression, so each
     * entry holds the original content. A bad gzip header fails in the GZIPInputStream
     * constructor, before the entry starts.
     */
    private InputStream getUncompressedInputStream(ZOSObject object) throws IOException, StorageException {
        StorageService storageService = new DfsStorageService(object, configurationService.getServiceId());
        ZOSInputStream rawInputStream = storageService.fetch(
                configurationService.getEarRefreshToken());
        InputStream uncompressedInputStream;
        switch (object.getCompressionType()) {
            case GZIP -> uncompressedInputStream = new GZIPInputStream(rawInputStream);
            case DEFLATE -> uncompressedInputStream = new InflaterInputStream(rawInputStream);
            default -> uncompressedInputStream = rawInputStream;
        }
        return uncompressedInputStream;
    }

    /**
     * Encrypted objects need an encryption agent configured. SSE_C uses the payload's customer
     * key; SSE_ZOS uses the payload's decryption id if present, or else the bucket's dataspace id
     * parsed as a long.
     */
    private void setEncryption(ZOSObject object, ZipObjectsPayload payload, ZOSBucket zosBucket) throws ZOSException {
        if (object.isEncrypted()) {
            if (!configurationService.isEARConfigured()) {
                throw new ZOSException("trying to fetch an encrypted object, but no encryption " +
                        "agent is running to decrypt the file", ZOSException.ErrorCode.ENCRYPTION_SERVICE_ERROR);
            }
            LOG.fine("Object content encrypted");
            switch (object.getEncryptionType()) {
                case SSE_C:
                    String clientDecryptionKey = payload.getDecryptionCSK();
                    object.setUseCSKForEncryption(true);
                    object.setCustomerSuppliedEncryptionKey(clientDecryptionKey);
                    break;
                case SSE_ZOS:
                    long decryptionKey = payload.isDecryptionIdExist() ? payload.getDecryptionId() : Long.parseLong(zosBucket.getDataspaceId());
                    object.setUseCSKForEncryption(false);
                    object.setEncryptionId(decryptionKey);
                default:
                    break;
            }
        }
    }

    /**
     * Pages through the repository from offset 0 with the cutoff fixed to now, examining rows one
     * at a time. previousObjectKey starts as null here and becomes the key of each object taken.
     */
    private List<ZOSObject> findObjectsToZip(ZipObjectsPayload payload, ZOSBucket bucket) throws ZOSException,
            PersistenceException {
        int startIndex = 1;
        int totalObjectCount = 0;
        long beforeEpochMilli = System.currentTimeMillis();
        long totalSizeBytes = 0L;
        String previousObjectKey = null;
        List<ZOSObject> currentBatch = new ArrayList<>();
        List<ZOSObject> zipObject = new ArrayList<>();

        while (true) {
            if (currentBatch.isEmpty()) {
                currentBatch = objectRepository.findAllByPrefixesAndKeys(bucket, startIndex - 1, MAX_ZIP_ENTRIES,
                        beforeEpochMilli, payload.getPrefixes(), payload.getObjectKeys());
                if (currentBatch.isEmpty()) {
                    return zipObject;
                }
            }

            ZOSObject currentObject = currentBatch.get(0);

            // Refused rows still advance startIndex, so the next fetch offset matches the number
            // of rows already examined.
            if (zipService.isNotAllowedByObjectHandler(currentObject, payload) ||
                    zipService.isNotAllowedByZipTopVersionsCriteria(currentObject, payload, previousObjectKey)) {
                currentBatch.remove(0);
                startIndex++;
                continue;
            }

            // Objects that are too large are not passed over here: if the first acceptable object
            // alone reaches MAX_ZIP_SIZE, the list comes back empty and no entries are written.
            if (totalSizeBytes + currentObject.getContentLength() >= MAX_ZIP_SIZE ||
                    totalObjectCount >= MAX_ZIP_ENTRIES) {
                LOG.severe(() -> String.format("Size of target zip exceeds the maximum threshold [%d]", MAX_ZIP_SIZE));
                return zipObject;
            }

            zipObject.add(currentObject);
            currentBatch.remove(0);
            startIndex++;
            totalObjectCount++;
            totalSizeBytes += currentObject.getContentLength();
            previousObjectKey = currentObject.getKey();
        }
    }
}
