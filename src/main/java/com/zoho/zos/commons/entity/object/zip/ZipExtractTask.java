/*
 * Extracts a zip object already stored in a bucket and uploads each entry back into that bucket as
 * a separate object. run looks up the bucket and the zip object, prepares decryption and gzip
 * decompression, opens a ZipInputStream and then uploads entries in batches, each wrapped in one
 * DFS atomic write of at most zipExtractThreshold entries. After each completed batch it records
 * the on-disk names written under that batch's block id and sleeps to throttle load. If anything
 * fails during extraction, every recorded batch is deleted from DFS before the error is rethrown,
 * and run always closes the DFS store and zip stream.
 */
package com.zoho.zos.commons.entity.object.zip;

import com.zoho.dfs.commons.util.Strings;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.StoreException;
import com.zoho.zos.commons.fs.support.DfsStore;
import com.zoho.zos.commons.mimes.MimeType;
import com.zoho.zos.commons.mimes.MimeTypeFactory;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.commons.service.StorageService;
import com.zoho.zos.commons.service.ZipService;
import com.zoho.zos.commons.service.impl.DfsStorageService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.commons.storage.ZOSInputStream;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode;
import com.zoho.zos.sdk.application.rest.DFSStorageType;
import com.zoho.zos.sdk.application.rest.StorageType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import static com.zoho.zos.commons.mimes.MimeTypeFactory.APPLICATION_OCTET_STREAM;
import static com.zoho.zos.sdk.application.ComponentRegistry.resolve;
import static com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode.KEY_NOT_FOUND;
import static com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode.PERSISTENCE_ERROR;

public class ZipExtractTask {
    private static final Logger LOG = Logger.getLogger(ZipExtractTask.class.getName());
    /**
     * Services are resolved once, when the task is constructed, so the registry must be populated
     * before the first new ZipExtractTask().
     */
    private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
    private final BucketService bucketService = resolve(BucketService.class);
    public final ObjectService objectService = resolve(ObjectService.class);
    public final ZipService zipService = resolve(ZipService.class);
    /**
     * Set by extractZipAndUpload and read by completeZipExtract; they hold the target bucket and
     * the source zip object of the current run.
     */
    public ZOSBucket bucket;
    public ZOSObject object;
    /**
     * Both are opened partway through a run and closed only in run's finally block, so calling
     * extractZipAndUpload directly would leave them open.
     */
    private ZipInputStream zipInputStream;
    private ObjectStore dfsStore;
    /**
     * Maximum number of entries per atomic write; for a threshold of 3 and 7 entries the batches
     * are 3, 3 and 1.
     */
    private final int zipExtractThreshold;
    private final long throttleSleepMillis;
    /**
     * Maps each atomic-write block id to the on-disk names written in it, kept only so
     * deletePreviousBatchFilesFromDfs can remove them after a failure.
     */
    private final Map<String, List<String>> dfsBlockIdKeyPairs = new HashMap<>();


    public ZipExtractTask() {
        this.zipExtractThreshold = configurationService.getDfsMaxWritesPerAtomicWrite();
        throttleSleepMillis = configurationService.getZipExtractThrottleSleepMillis();
    }


    public void run(final ZipExtractTaskEntity zipExtractTask) throws IOException, ZOSException {
        try {
            extractZipAndUpload(zipExtractTask);
            LOG.info("All files are extracted from zip and uploaded to the same bucket");
        } catch (StratusException | StorageException e) {
            // StratusException and StorageException raised before the zip stream is opened arrive
            // here; failures after that point were already wrapped as ZOSException by
            // extractZipAndUpload.
            throw new ZOSException("Exception occurred while extracting zip", e, PERSISTENCE_ERROR);
        } finally {
            // the streams are not opened when the bucket or object lookup fails
            if (dfsStore != null) {
                dfsStore.close();
            }
            if (zipInputStream != null) {
                zipInputStream.close();
            }
        }
    }

    private void extractZipAndUpload(final ZipExtractTaskEntity zipExtractTask) throws ZOSException, IOException, StratusException, StorageException {
        final String bucketName = zipExtractTask.getBucketName();
        final String key = zipExtractTask.getKey();

        // find the bucket
        bucket = bucketService.lookupByName(bucketName);

        if (bucket == null) {
            throw new ZOSException(String.format("Specified %s bucket does not exists", bucketName), KEY_NOT_FOUND);
        }

        /* To construct object and get the input stream of zip file */
        this.object = objectService.find(this.bucket, zipExtractTask.getKey(), null);

        if (this.object == null) {
            throw new ZOSException(String.format("Specified key %s does not exist in bucket %s: ", key, bucketName), KEY_NOT_FOUND);
        }

        // User metadata is loaded once, so completeZipExtract can copy the same value to every
        // extracted entry.
        if (zipExtractTask.isReplicateMetadata() && object.hasUserMetadata()) {
            String userMeta = objectService.findUserMetaByObjectId(object.getId());
            object.setObjectUserMetadata(userMeta);
        }

        if (object.isEncrypted()) {
            if (!configurationService.isEARConfigured()) {
                throw new ZOSException("trying to fetch an encrypted object, but no encryption agent is running to decrypt the file", ErrorCode.ENCRYPTION_SERVICE_ERROR);
            }
            LOG.fine("Object content encrypted");
            // For SSE_ZOS objects in a bucket with default encryption and a dataspace id,
            // decryption uses the numeric dataspace id rather than a client key; Long.parseLong
            // throws if that id is not numeric.
            if (object.getEncryptionType() == EncryptionType.SSE_ZOS && bucket.isDefaultEncryptionEnabled() && bucket.getDataspaceId() != null) {
                object.setUseCSKForEncryption(false);
                object.setEncryptionId(Long.parseLong(bucket.getDataspaceId()));
            }
        }

        StorageService storageService = new DfsStorageService(object, configurationService.getServiceId());
        ZOSInputStream stream = storageService.fetch(configurationService.getEarRefreshToken());
        if (stream != null) {
            // Compressed objects are stored gzipped, so the raw stream is wrapped in
            // GZIPInputStream before being read as a zip.
            if (this.object.isCompressed()) {
                // NOTE: consistency is not verified here; the stream is only
                // needed for reading the zip file
                this.object.setObjectContent(new ZOSInputStream(new GZIPInputStream(stream), false));
            } else {
                this.object.setObjectContent(stream);
            }
        }

        this.object.setBucket(this.bucket);
        try {
            zipInputStream = new ZipInputStream(this.object.getObjectContent());
            completeZipExtract(zipExtractTask);
        } catch (Exception e) {
            // Removes already-written batches so a failed extraction does not leave partial output
            // in DFS; a cleanup failure is only logged so the original error is still thrown.
            try {
                deletePreviousBatchFilesFromDfs();
            } catch (Exception exception) {
                LOG.log(Level.SEVERE, "Exception occurred while deleting files from dfs due to : ", exception);
            }
            throw new ZOSException(e);
        }
    }

    /**
     * Runs the batch loop; on any error it records the current, unfinished batch's keys under
     * blockId before rethrowing, so the caller's cleanup also covers that batch.
     */
    private void completeZipExtract(final ZipExtractTaskEntity zipExtractTask) throws Exception {
        String blockId = null;
        List<String> objectKeys = new ArrayList<>();

        try {
            StorageType storageType = zipExtractTask.getStorageType();
            // A DFSStorageType on the task selects the DFS client type; otherwise the bucket's
            // grid is used.
            if (storageType != null && storageType instanceof DFSStorageType) {
                DFSStorageType dfsStorageType = (DFSStorageType) storageType;
                dfsStore = new DfsStore(this.object.getBucket().getGuid(), configurationService.getServiceId(), dfsStorageType.getClientType());
            } else {
                dfsStore = new DfsStore(this.object.getBucket().getGuid(), configurationService.getServiceId(), this.object.getBucket().getGrid());
            }
            int zipCount = 0;
            int uploadedObjectCount = 0;
            java.util.zip.ZipEntry entry = zipInputStream.getNextEntry();
            while (!Objects.isNull(entry)) {
                // zipCount 0 means the previous batch was closed or none started, so each batch
                // opens a fresh atomic write and gets a new blockId.
                if (zipCount == 0) {
                    blockId = dfsStore.startAtomicWrite(this.object.getObjectNameOnDisk(), this.zipExtractThreshold);
                }


                String objectKey = null;
                // A non-empty prefix is prepended as-is with no separator added: prefix "docs/"
                // and entry "a/b.txt" give key "docs/a/b.txt", while prefix "docs" gives
                // "docsa/b.txt".
                if ((zipExtractTask.getPrefix() != null) && Strings.hasLength(zipExtractTask.getPrefix())) {
                    objectKey = zipExtractTask.getPrefix() + entry.getName();
                } else {
                    objectKey = entry.getName();
                }


                final String mimeType = getMimeType(objectKey);
                ZipObject.Builder zipObjectBuilder = ZipObject.builder()
                        .bucket(bucket)
                        .key(objectKey)
                        .mimeType(mimeType)
                        .inputStream(zipInputStream)
                        .objectStore(dfsStore)
                        .uploadedBy(zipExtractTask.getUploadedBy())
                        .compressObjects(zipExtractTask.isCompressObjects());
                if (zipExtractTask.isReplicateMetadata() && object.hasUserMetadata()) {
                    zipObjectBuilder.userMetadata(object.getObjectUserMetadata());
                }
                if (zipExtractTask.shouldInheritTTL() && object.getTtl() > 0) {
                    zipObjectBuilder.setTtl(object.getTtl());
                }
                zipObjectBuilder.setPartitionId(object.getPartitionId());
                final ZipObject zipObject = zipObjectBuilder.build();
                // The ZipObject reads from the shared zipInputStream positioned on the current
                // entry, so the upload must finish before getNextEntry advances it.
                zipService.uploadZipEntry(zipObject);
                // The uploaded object is looked up again through the dataspace-specific
                // ObjectService to get its on-disk name for cleanup; an entry not found is not
                // recorded and so would not be deleted after a failure.
                Optional<ZOSObject> currentObject = Optional.ofNullable(getObjectServiceByDataspace(this.bucket.getDataspaceId())
                        .find(this.bucket, objectKey, null));
                if (currentObject.isPresent()) {
                    objectKeys.add(currentObject.get().getObjectNameOnDisk());
                }
                uploadedObjectCount++;
                entry = zipInputStream.getNextEntry();
                // With threshold 3, zipCount goes 0, 1, 2, and the third entry takes the else
                // branch, ending the write and resetting the count.
                if (zipCount < zipExtractThreshold - 1) {
                    zipCount++;
                } else {
                    LOG.info(String.format("%d objects are uploaded in current batch", uploadedObjectCount));
                    dfsStore.endAtomicWrite();
                    zipCount = 0;
                    uploadedObjectCount = 0;
                    // Merges with any names already recorded for the same block id instead of
                    // replacing them.
                    objectKeys = getObjectKeysByBlockId(blockId, objectKeys);
                    dfsBlockIdKeyPairs.put(blockId, objectKeys);
                    objectKeys = new ArrayList<>();
                    throttle();
                }
            }
            // Closes the last, partial batch; its keys are not added to dfsBlockIdKeyPairs because
            // no later step can fail and need them.
            if (zipCount != 0) {
                LOG.info(String.format("%d objects are uploaded in current batch", uploadedObjectCount));
                dfsStore.endAtomicWrite();
            }
        } catch (Exception e) {
            try {
                // blockId is still null if the failure came before the first atomic write; that
                // null key is stored, but the delete loop skips it.
                objectKeys = getObjectKeysByBlockId(blockId, objectKeys);
                dfsBlockIdKeyPairs.put(blockId, objectKeys);
            } catch (Exception exception) {
                LOG.log(Level.SEVERE, "Exception occurred while creating dfs blockId Key pair due to :", exception);
            }
            throw e;
        }
    }

    private ObjectService getObjectServiceByDataspace(final String dataspace) throws Exception {
        return BeanManager.lookup("ObjectService", ObjectService.class, dataspace);
    }

    /**
     * Appends the new names to the list already stored for blockId, changing that stored list in
     * place, or returns objectKeys unchanged when the id is not yet mapped.
     */
    private List<String> getObjectKeysByBlockId(final String blockId, List<String> objectKeys) {
        if (dfsBlockIdKeyPairs.containsKey(blockId)) {
            final List<String> keys = dfsBlockIdKeyPairs.get(blockId);
            keys.addAll(objectKeys);
            return keys;
        }
        return objectKeys;
    }

    /**
     * Pauses between batches for the configured time; an interrupt only cuts the pause short and
     * is logged.
     */
    private void throttle() {
        try {
            Thread.sleep(throttleSleepMillis);
        } catch (InterruptedException e) {
            LOG.warning(() -> "unable to throttle sleep");
        }
    }

    /**
     * The extension is the text after the last dot anywhere in the key, so "photo.JPG" gives
     * "JPG", while "README" and "notes." both fall back to application/octet-stream.
     */
    private static String getMimeType(final String fileName) {
        int periodIndex = fileName.lastIndexOf(".");
        if (periodIndex < 0) {
            return APPLICATION_OCTET_STREAM.toString();
        }
        String extension = fileName.substring(periodIndex + 1);
        if (extension.length() == 0) {
            return APPLICATION_OCTET_STREAM.toString();
        }

        Optional<MimeType> mime = MimeTypeFactory.forExtension(extension);
        return mime.orElse(APPLICATION_OCTET_STREAM).toString();
    }

    private void deletePreviousBatchFilesFromDfs() {
        for (Map.Entry<String, List<String>> entry : dfsBlockIdKeyPairs.entrySet()) {
            // Entries with a null block id or no names are skipped; a failure on one block is
            // logged and the rest are still attempted.
            if (entry.getKey() != null && entry.getValue().size() != 0) {
                try {
                    this.dfsStore.deleteFiles(entry.getValue(), entry.getKey(), true);
                    LOG.info(String.format("[%d] objects deleted from dfs", entry.getValue().size()));
                } catch (StoreException e) {
                    LOG.log(Level.SEVERE, String.format("unable to delete %s from block %s", String.join(", ", entry.getValue()), entry.getKey()), e.getCause());
                }
            }
        }
    }
}
