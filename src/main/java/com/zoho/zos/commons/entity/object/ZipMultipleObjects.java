/*
 * Streams a zip of a bucket's matching objects into a caller's stream one page at a time, and
 * returns a continuation token for the next page. zipMultipleObjectsWithToken looks up the bucket,
 * restores paging state from the token, and then selects objects in findObjectsToZip until the
 * entry or size limit is reached or the repository returns no more rows. It then builds the next
 * token from the state that selection left behind, and finally writes the zip. The paging state
 * lives in instance fields that are never reset, so a second call on the same instance starts from
 * the first call's state.
 */
package com.zoho.zos.commons.entity.object;

import com.zoho.stratus.util.Strings;
import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.CipherException;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.StorageService;
import com.zoho.zos.commons.service.ZipService;
import com.zoho.zos.commons.service.impl.DfsStorageService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.commons.storage.ZOSInputStream;
import com.zoho.zos.commons.util.Ciphers;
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

public class ZipMultipleObjects {
    private static final Logger LOG = Logger.getLogger(ZipMultipleObjects.class.getName());

    private final ConfigurationService configurationService;
    private final ObjectRepository objectRepository;
    private final BucketRepository bucketRepository;
    public final ZipService zipService;
    /**
     * Cap on entries per zip, and also the page size asked of the repository on each fetch.
     */
    private static final int MAX_ZIP_ENTRIES = 500;
    /**
     * Read once when the class loads. The summed content length of a zip's selected objects stays
     * strictly below this.
     */
    private static final long MAX_ZIP_SIZE = CoreUtil.getMaxZipSize();
    /**
     * Objects chosen for this page, in the order createZip writes them.
     */
    private List<ZOSObject> zipObject;

    /**
     * Rows fetched from the repository and not yet examined; index 0 is the next one to consider.
     */
    private List<ZOSObject> currentBatch;

    /**
     * 1-based position of the next unexamined row in the repository listing; the query offset
     * passed to the repository is startIndex - 1.
     */
    private int startIndex;

    private int totalObjectCount;

    private int currentBatchStartIndex;

    /**
     * Upper time bound passed to every repository query; it is carried in the token so each page
     * of one run queries with the same cutoff.
     */
    private long beforeEpochMilli;

    private long totalSizeBytes;

    /**
     * Key of the last object taken or passed over for size; handed to the top-versions check and
     * carried in the token. It is empty when there is none.
     */
    private String previousObjectKey;

    /**
     * Set only when a repository fetch returns no rows; the next token is then empty.
     */
    private boolean noMoreMatchingObjects;

    public ZipMultipleObjects() {
        this.configurationService = ComponentRegistry.resolve(ConfigurationService.class);
        this.objectRepository = ComponentRegistry.resolve(ObjectRepository.class);
        this.bucketRepository = ComponentRegistry.resolve(BucketRepository.class);
        this.zipService = ComponentRegistry.resolve(ZipService.class);
        this.zipObject = new ArrayList<>();
        this.currentBatch = new ArrayList<>();
        startIndex = 1;
        totalObjectCount = 0;
        currentBatchStartIndex = startIndex;
        beforeEpochMilli = 0L;
        totalSizeBytes = 0L;
        previousObjectKey = "";
        noMoreMatchingObjects = false;
    }

    public ZipMultipleObjectsSummary zipMultipleObjectsWithToken(ZipObjectsPayload payload, OutputStream os) throws ZOSException,
            IOException, CipherException, PersistenceException {
        String bucketName = payload.getBucketName();
        ZOSBucket bucket = bucketRepository.find(bucketName);
        if (bucket == null) {
            throw new ZOSException("Bucket not found", ZOSException.ErrorCode.BUCKET_NOT_FOUND);
        }
        // Must run before selection, because findObjectsToZip reads startIndex, beforeEpochMilli
        // and previousObjectKey from it.
        parseContinuationToken(payload.getContinuationToken(), bucket.getGuid(), bucket.getName());
        findObjectsToZip(payload, bucket);
        // Built after selection, so the token points at the first row not yet handled; createZip
        // does not change these fields.
        ZipMultipleObjectsSummary zipMultipleObjectsSummary = new ZipMultipleObjectsSummary.Builder().nextContinuationToken(getObfuscatedToken(bucket)).build();
        createZip(bucket, payload, os);
        return zipMultipleObjectsSummary;
    }

    private void parseContinuationToken(String continuationToken, String bucketGuid, String bucketName) throws CipherException {
        if (continuationToken != null && !continuationToken.isEmpty()) {
            String decodedToken = Ciphers.deobfuscate(continuationToken, bucketGuid, bucketName);
            List<String> tokens = Strings.tokenizer(decodedToken, ':');
            // Example: the decoded text "photos:501:12345:a.txt" for bucket "photos" gives
            // startIndex 501, a cutoff of 12345 and previousObjectKey "a.txt". Fewer than three
            // parts, or another bucket's name, is rejected.
            if (tokens.size() < 3 || !tokens.get(0).equals(bucketName)) {
                LOG.severe("continuationToken format is invalid");
                throw new IllegalArgumentException("continuationToken format is invalid");
            }
            try {
                int parsedStartIndex = Integer.parseInt(tokens.get(1));
                long parsedBeforeEpochMilli = Long.parseLong(tokens.get(2));
                // A start index below 1 would give a negative query offset, so it is refused, as
                // is a negative cutoff; a cutoff of 0 passes here.
                if (parsedStartIndex < 1 || parsedBeforeEpochMilli < 0) {
                    LOG.severe("index range format in continuationToken is invalid");
                    throw new IllegalArgumentException("index range format in continuationToken is invalid");
                }
                startIndex = parsedStartIndex;
                beforeEpochMilli = parsedBeforeEpochMilli;
                previousObjectKey = tokens.size() > 3 ? tokens.get(3) : "";
            } catch (NumberFormatException e) {
                LOG.severe("index range format in continuationToken is invalid");
                throw new IllegalArgumentException("index range format in continuationToken is invalid", e);
            }
        }
        // With no token, or a token carrying 0, this is a first page, and the cutoff is fixed to
        // the current time.
        if (beforeEpochMilli == 0) {
            beforeEpochMilli = System.currentTimeMillis();
        }
    }

    private String getObfuscatedToken(ZOSBucket bucket) throws CipherException {
        if (!noMoreMatchingObjects) {
            if (!noMoreMatchingObjects)
                LOG.info(String.format("Processing range (createZipFromServiceMetadata %d) for batch starting at index %d. Base timestamp: %d",
                        currentBatchStartIndex, startIndex, beforeEpochMilli));
            String token = String.format("%s:%d:%d:%s", bucket.getName(), startIndex, beforeEpochMilli, previousObjectKey);
            return Ciphers.obfuscate(token, bucket.getGuid(), bucket.getName());
        }
        return "";
    }

    /**
     * Walks rows one at a time from currentBatch, fetching up to MAX_ZIP_ENTRIES more rows
     * whenever it is empty. Every row that is skipped or taken advances startIndex, so the offset
     * stays aligned with the listing and the token resumes at the right row.
     */
    private void findObjectsToZip(ZipObjectsPayload payload, ZOSBucket bucket) throws ZOSException,
            PersistenceException {
        int maxKeys = MAX_ZIP_ENTRIES;
        while (true) {
            if (currentBatch.isEmpty()) {
                currentBatch = objectRepository.findAllByPrefixesAndKeys(bucket, startIndex - 1, maxKeys, beforeEpochMilli,
                        payload.getPrefixes(), payload.getObjectKeys());
                // Stopping on a limit returns without setting this flag, so a token is still
                // issued even when no rows remain after this page.
                if (currentBatch.isEmpty()) {
                    noMoreMatchingObjects = true;
                    return;
                }
            }
            ZOSObject currentObject = currentBatch.get(0);
            // Rows refused by the object handler or the top-versions check are consumed without
            // being zipped, and previousObjectKey is left unchanged.
            if (zipService.isNotAllowedByObjectHandler(currentObject, payload) || zipService.isNotAllowedByZipTopVersionsCriteria(currentObject, payload, previousObjectKey)) {
                currentBatch.remove(0);
                startIndex++;
                continue;
            }
            // An object that alone reaches MAX_ZIP_SIZE never fits, so it is passed over. Its key
            // counts as taken, so an older version is not zipped in its place.
            if (currentObject.getContentLength() >= MAX_ZIP_SIZE) {
                previousObjectKey = currentObject.getKey();
                currentBatch.remove(0);
                startIndex++;
                continue;
            }
            // The object that would cross a limit is left unconsumed, so the next page starts with
            // it. Example: with a limit of 100 bytes and 70 bytes already taken, a 30-byte object
            // gives 100 >= 100, and selection stops.
            if (totalSizeBytes + currentObject.getContentLength() >= MAX_ZIP_SIZE || totalObjectCount >= maxKeys) {
                LOG.severe(() -> String.format("Size of target zip exceeds the maximum threshold [%d]", MAX_ZIP_SIZE));
                return;
            }
            zipObject.add(currentObject);
            currentBatch.remove(0);
            startIndex++;
            totalObjectCount++;
            totalSizeBytes += currentObject.getContentLength();
            previousObjectKey = currentObject.getKey();
        }
    }

    /**
     * Fetches the stored bytes through DFS storage using the service id and EAR refresh token. It
     * then wraps them by compression type so that each zip entry holds the original content; any
     * other type is passed through as fetched. GZIPInputStream reads the gzip header in its
     * constructor, so a bad header fails here, before the entry is started.
     */
    private InputStream getUncompressedInputStream(ZOSObject object) throws IOException, StorageException {
        StorageService storageService = new DfsStorageService(object, configurationService.getServiceId());
        ZOSInputStream rawInputStream = storageService.fetch(configurationService.getEarRefreshToken());
        InputStream uncompressedInputStream;
        switch (object.getCompressionType()) {
            case GZIP:
                uncompressedInputStream = new GZIPInputStream(rawInputStream);
                break;
            case DEFLATE:
                uncompressedInputStream = new InflaterInputStream(rawInputStream);
                break;
            default:
                uncompressedInputStream = rawInputStream;
        }
        return uncompressedInputStream;
    }

    /**
     * Only encrypted objects are touched, and these need an encryption agent configured. SSE_C
     * objects are marked to use the customer key from the payload. SSE_ZOS objects use the
     * payload's decryption id when one exists, or else the bucket's dataspace id parsed as a long;
     * a non-numeric value throws NumberFormatException before the entry starts.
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
     * Writes one entry per selected object into a ZipOutputStream over os. The try-with-resources
     * finishes the zip and closes os when the loop ends or throws. A failure before putNextEntry
     * is logged and that object is left out, while a StorageException is logged and skipped in
     * every case.
     */
    private void createZip(ZOSBucket bucket, ZipObjectsPayload payload, OutputStream os) throws IOException, ZOSException {
        InputStream uncompressedInputStream = null;
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(os)) {
            Optional<Integer> filePathTrimLength = payload.getFilePathTrimLength();
            for (ZOSObject object : zipObject) {
                // A failure after the entry is started is passed to the caller, as the entry is cut.
                boolean entryStarted = false;
                try {
                    if (object == null) {
                        throw new ZOSException(String.format("Object cannot be null in bucket %s: ", bucket.getName()),
                                ZOSException.ErrorCode.KEY_NOT_FOUND);
                    }
                    String zipEntryKey = zipService.getZipEntryKey(object, payload);
                    if (filePathTrimLength.isPresent()) {
                        // Drops a fixed number of leading characters: "docs/a.txt" with a trim
                        // length of 5 becomes "a.txt". A trim length longer than the key throws
                        // before the entry starts, so that object is skipped.
                        zipEntryKey = zipEntryKey.substring(filePathTrimLength.get());
                    }
                    LOG.info(String.format("object-key : %s", zipEntryKey));
                    setEncryption(object, payload, bucket);
                    uncompressedInputStream = getUncompressedInputStream(object);
                    ZipEntry file = new ZipEntry(zipEntryKey);
                    zipOutputStream.putNextEntry(file);
                    entryStarted = true;
                    // Copies in 8 KB chunks; read returns -1 at end of stream, which ends the
                    // loop.
                    byte[] buffer = new byte[8192];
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
                    // Closing here releases the fetched stream whether or not the copy finished.
                    if (uncompressedInputStream != null) {
                        uncompressedInputStream.close();
                    }
                }
            }
        }
    }
}
