package com.zoho.zos.sdk.application;

import com.adventnet.dfs.ClientType;
import com.zoho.stratus.util.Strings;
import com.zoho.stratus.util.Temporals;
import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.bucket.ZOSBucketPartitionHandler;
import com.zoho.zos.commons.entity.object.MetadataTypeCasting;
import com.zoho.zos.commons.entity.object.ObjectInfo;
import com.zoho.zos.commons.entity.object.RangeRead;
import com.zoho.zos.commons.entity.object.RangeReadObject;
import com.zoho.zos.commons.entity.object.RangeReadingOutputStream;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.entity.object.zip.ZipExtractTaskEntity;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.commons.service.StorageService;
import com.zoho.zos.commons.service.UIDService;
import com.zoho.zos.commons.service.ZipService;
import com.zoho.zos.commons.service.impl.DfsStorageService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.application.auth.AuthInfo;
import com.zoho.zos.sdk.application.auth.AuthManager;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.request.UpdateBucketPartitionParams;
import com.zoho.zos.sdk.application.rest.DFSStorageType;
import com.zoho.zos.sdk.application.rest.StorageType;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Facade over the bucket, object and zip services. It converts StratusException into ZOSException
 * with an error code.
 */
public class ClientStorageService {

    private static final Logger LOG = Logger.getLogger(ClientStorageService.class.getName());
    /**
     * Services are resolved from ComponentRegistry once, when each instance is constructed.
     */
    private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);

    private final BucketService bucketService = ComponentRegistry.resolve(BucketService.class);

    private final ObjectService objectService = ComponentRegistry.resolve(ObjectService.class);

    private final ZipService zipService = ComponentRegistry.resolve(ZipService.class);

    /* Delete the given bucket if it is empty */
    public void deleteBucketInstantly(String bucketName) throws ZOSException {
        // The remote server is deleted from first, and the local bucket is removed only if that
        // call returns a success status. On any other status this method logs and returns
        // normally, leaving the bucket in place.
        ZOSBucket zosBucket = validateAndFindBucket(bucketName);
        try {
            boolean deletedFromRemote = false;
            // The bucket must be empty; otherwise BUCKET_NOT_EMPTY is thrown without any remote
            // call.
            if (bucketService.isEmpty(zosBucket, true)) {
                int statusCode = 0;
                try {
                    statusCode = this.deleteBucketFromRemoteServer(zosBucket.getName());
                } catch (Exception e) {
                    throw new ZOSException(String.format("Exception occurred while deleting the bucket : %s", bucketName), e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
                }
                if (isSuccessStatus(statusCode)) {
                    LOG.info("bucket successfully deleted from remote server");
                    deletedFromRemote = true;
                } else {
                    LOG.info("remote server sent an unexpected response::expecting 200 but received " + statusCode);
                }
                if (deletedFromRemote) {
                    bucketService.deleteBucketInstantly(zosBucket.getId());
                }
            } else {
                throw new ZOSException(String.format("Unable to delete bucket <%s>. Bucket is not empty", bucketName), ZOSException.ErrorCode.BUCKET_NOT_EMPTY);
            }
        } catch (StratusException e) {
            throw new ZOSException(String.format("Exception occurred while deleting the bucket : %s", bucketName), e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    /* Delete the given bucket locally and then from the remote server */
    private void deleteBucket(ZOSBucket zosBucket) throws ZOSException {
        // The local removal records a DELETE_BUCKET task before the remote call. That task is
        // removed only after the remote delete succeeds, so it stays behind whenever the remote
        // step fails. Remote failures are only logged, never thrown.
        boolean deletedFromRemote = false;
        String errorMessage = "";
        StratusClientTask task = StratusClientTask.newBuilder()
                .taskType(StratusClientTask.TaskType.DELETE_BUCKET)
                .entityId(zosBucket.getName())
                .build();
        try {
            bucketService.remove(zosBucket, task);
        } catch (StratusException e) {
            throw new ZOSException("failed to delete bucket", e, ZOSException.ErrorCode.BUCKET_DELETION_UNSUCCESSFUL);
        }
        try {
            int statusCode = deleteBucketFromRemoteServer(zosBucket.getName());
            if (isSuccessStatus(statusCode)) {
                LOG.info("bucket successfully deleted from remote server");
                deletedFromRemote = true;
            }else
                errorMessage = "remote server sent an unexpected response::expecting 200 but received " + statusCode;
        } catch (Exception e) {
            errorMessage = "error occurred while trying to connect to remote server";
        }
        if (deletedFromRemote) {
            try {
                CommonsRepository commonsRepository = ComponentRegistry.resolve(CommonsRepository.class);
                commonsRepository.removeTask(task);
            } catch (Exception e) {
                LOG.warning(String.format("bucket %s has been deleted in remote, however error occurred while removing the corresponding delete_bucket task", zosBucket.getName()));
            }
        } else
            LOG.info("bucket has been deleted successfully from local, however unable to delete from remote because " + errorMessage);
    }


    /* Fetch all buckets */
    public List<ZOSBucket> listAllBuckets() throws ZOSException {
        try {
            return bucketService.findAll();
        } catch (StratusException e) {
            throw new ZOSException("unable to retrieve buckets", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    /**
     * The bucket is recreated from the trashed bucket's own attributes before restoreBucket runs.
     * If recreation fails, the trashed entry is not restored.
     */
    public void restoresBucketFromTrash(String bucketName) throws ZOSException {
        if (Strings.isNullOrEmpty(bucketName)) {
            throw new ZOSException("Bucket name is not valid", ZOSException.ErrorCode.INVALID_BUCKET_NAME);
        }
        try {
            ZOSBucket zosBucket = bucketService.lookupByNameInTrash(bucketName);
            if (zosBucket == null) {
                throw new ZOSException("No such bucket exists in trash", ZOSException.ErrorCode.BUCKET_NOT_FOUND);
            }
            AuthInfo auth = getCurrentSessionInfo();
            createBucketInternal(zosBucket.getName(), zosBucket.getOwner(),
                    zosBucket.getDataspaceId(), zosBucket.isVersioned(), zosBucket.isDefaultEncryptionEnabled(),
                    zosBucket.getMaxPartitions(), zosBucket.getActivePartitions(), auth);
            bucketService.restoreBucket(zosBucket);
        } catch (StratusException e) {
            throw new ZOSException("unable to restore bucket from trash", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    /* Fetch all buckets in trash */
    public List<ZOSBucket> listTrashedBuckets() throws ZOSException {
        try {
            return bucketService.findAllTrashed();
        } catch (StratusException e) {
            throw new ZOSException("unable to retrieve trashed buckets", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    /* Enables versioning on a bucket*/
    public boolean enableVersioningInBucket(String bucketName) throws ZOSException {
        ZOSBucket zosBucket = validateAndFindBucket(bucketName);
        try {
            bucketService.enableVersioningFor(zosBucket);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while persisting data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
        return true;
    }

    /* Enables Encryption by Default to upload objects to bucket*/
    public boolean enableDefaultEncryptionInBucket(String bucketName) throws ZOSException {
        ZOSBucket zosBucket = validateAndFindBucket(bucketName);
        try {
            bucketService.enableEncryptionFor(zosBucket);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while persisting data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
        return true;
    }

    public void updateBucketPartitionCount(UpdateBucketPartitionParams updateBucketPartitionParams) throws ZOSException {
        ZOSBucket zosBucket = validateAndFindBucket(updateBucketPartitionParams.getBucketName());

        final int maxPartition = updateBucketPartitionParams.getMaxPartition();
        validateMaxPartition(maxPartition);
        final int currentMaxPartition = zosBucket.getMaxPartitions();
        // An unchanged count returns without touching storage, but only after the range check has
        // passed.
        if (maxPartition == currentMaxPartition) {
            return;
        }
        try {
            // The new maximum is set on the in-memory bucket before the revision. If
            // reviseBucketPartition throws, this instance keeps the new value.
            zosBucket.setMaxPartitions(maxPartition);
            ComponentRegistry.resolve(ZOSBucketPartitionHandler.class).reviseBucketPartition(zosBucket, bucketService);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while updating bucket partition count", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    /**
     * Accepts 1 to 50 inclusive.
     */
    private void validateMaxPartition(int maxPartition) throws ZOSException {
        if (maxPartition < 1) {
            throw new ZOSException("Max Partition cannot be less than 1", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        if (maxPartition > 50) {
            throw new ZOSException(String.format("Max Partition cannot be more than %s", 50), ZOSException.ErrorCode.INVALID_PARAMS);
        }
    }

    /**
     * A null or empty list is rejected before the bucket is looked up.
     */
    public void removeObjects(String bucketName, List<ObjectInfo> objectInfos) throws ZOSException {
        if (objectInfos == null || objectInfos.isEmpty()) {
            throw new ZOSException("objectInfo list is null or empty", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        ZOSBucket zosBucket = validateAndFindBucket(bucketName);
        try {
            objectService.removeObjects(zosBucket, objectInfos);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while restoring objects from trash", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    /**
     * compress, inheritTTL and replicate-userMetadata default to true when absent. The owner falls
     * back to the session user's zuid, or to "NA" when no user session is involved. bucketName and
     * key must be present, or getString throws before the empty check below.
     */
    public void extractZipObject(JSONObject objectInfo) throws ZOSException {
        String bucketName = objectInfo.getString("bucketName");
        String key = objectInfo.getString("key");
        boolean compress = !objectInfo.has("compress") || objectInfo.getBoolean("compress");
        boolean inheritTtl = !objectInfo.has("inheritTTL") || objectInfo.getBoolean("inheritTTL");
        boolean replicateMetadata = !objectInfo.has("replicate-userMetadata") || objectInfo.getBoolean("replicate-userMetadata");
        String uploadedBy = objectInfo.optString("owner", null);
        String prefix = objectInfo.optString("prefix", null);
        if (uploadedBy == null) {
            if (AuthManager.getInstance().isUserSessionInvolved()) {
                uploadedBy = AuthManager.getInstance().getCurrentUser().getZuid();
            } else {
                uploadedBy = "NA";
            }
        }
        if (Strings.anyNullOrEmpty(bucketName, key)) {
            throw new ZOSException("Bucket name and key is required to read object", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        ZOSBucket zosBucket = validateAndFindBucket(bucketName);

        ZOSObject zosObject = getObject(objectInfo);
        ZipExtractTaskEntity.Builder zipExtractTaskEntityBuilder = ZipExtractTaskEntity.builder().bucketName(zosBucket.getName())
                .key(zosObject.getKey())
                .compressObjects(compress)
                .uploadedBy(uploadedBy)
                .replicateMetadata(replicateMetadata)
                .prefix(prefix)
                .inheritTTL(inheritTtl);
        // Only a positive client type sets a storage type; an absent value (-1), zero or a
        // negative value leaves the default.
        int enterpriseClientType = objectInfo.has("enterpriseClientType") ? objectInfo.getInt("enterpriseClientType") : -1;
        if (enterpriseClientType > 0) {
            StorageType storageType = DFSStorageType.builder().withClientType(ClientType.getClientType(enterpriseClientType)).build();
            zipExtractTaskEntityBuilder.storageType(storageType);
        }
        zipService.submitZipExtractTask(zosBucket, zipExtractTaskEntityBuilder.build());
    }

    /**
     * A start below zero counts back from the end of the object. For a 1000-byte object, start
     * -100 becomes 900 and the end becomes 999, whatever end was given. If checkIfValidRange
     * rejects the range, nothing is written and no exception is raised. Every exception, including
     * the KEY_NOT_FOUND raised here, is caught below and rewrapped as a plain ZOSException.
     */
    public void rangeReadObject(RangeReadObject rangeReadObject, OutputStream outputStream) throws ZOSException {
        String bucketName = rangeReadObject.getBucketName(), key = rangeReadObject.getKey(), version = rangeReadObject.getVersion();
        long startRange = rangeReadObject.getRangeBegin(), endRange = rangeReadObject.getRangeEnd();
        if (Strings.anyNullOrEmpty(bucketName, key)) {
            throw new ZOSException("Bucket name and key is required to read object", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        ZOSBucket zosBucket = validateAndFindBucket(bucketName);
        try {
            ZOSObject zosObject = this.objectService.find(zosBucket, key, version);
            if (zosObject == null) {
                throw new ZOSException(String.format("Specified key %s does not exist in bucket %s: ", key, bucketName), ZOSException.ErrorCode.KEY_NOT_FOUND);
            }
            long length = zosObject.getContentLength();
            RangeRead rangeRead = new RangeRead();
            if (rangeRead.checkIfValidRange(startRange, endRange, length)) {
                // a negative start reads that many bytes from the end of the object
                if (startRange < 0) {
                    startRange = length + startRange;
                    endRange = length - 1L;
                }
                long offset = 0;
                if (!zosObject.isEncrypted() && !zosObject.isCompressed()) {
                    rangeRead.rangeReadForNonEncryptedNonCompressedObjects(zosObject, outputStream, startRange, endRange);
                } else if (zosObject.isEncrypted() && !zosObject.isCompressed()) {
                    rangeRead.setEncryptionIdForObject(zosBucket, zosObject, rangeReadObject);
                    offset = startRange;
                    InputStream in = rangeRead.decryptFileForRangeRead(zosObject, offset);
                    RangeReadingOutputStream rangeReadingOutputStream = new RangeReadingOutputStream(outputStream, in, startRange, endRange, offset, false);
                    rangeReadingOutputStream.writeContentStream();
                } else if (zosObject.isCompressed()) {
                    if (zosObject.isEncrypted()) {
                        rangeRead.setEncryptionIdForObject(zosBucket, zosObject, rangeReadObject);
                    }
                    StorageService storageService = new DfsStorageService(zosObject, this.configurationService.getServiceId());
                    InputStream in = storageService.fetch(configurationService.getEarRefreshToken());
                    in = rangeRead.deCompressContent(zosObject, in);
                    RangeReadingOutputStream rangeReadingOutputStream = new RangeReadingOutputStream(outputStream, in, startRange, endRange, offset, true);
                    rangeReadingOutputStream.writeContentStream();
                }
            }
        } catch (Exception e) {
            throw new ZOSException(e);
        }
    }


    /* Upload given data to bucket */
    public ZOSOutputStream putObject(JSONObject objectInfo, JSONObject userMeta) throws ZOSException {
        String bucketName = objectInfo.getString("bucketName");
        ZOSBucket zosBucket = validateAndFindBucket(bucketName);
        return putObject(zosBucket, objectInfo, userMeta);
    }

    /**
     * The user metadata is serialized into the caller's objectInfo under "userMetadata", so the
     * given JSON object is modified. The object is always created with a write stream.
     */
    public ZOSOutputStream putObject(ZOSBucket zosBucket, JSONObject objectInfo, JSONObject userMeta) throws ZOSException {
        if (userMeta != null) {
            String metaAsString = MetadataTypeCasting.jsonObjectToString(userMeta);
            objectInfo.put("userMetadata", metaAsString);
        }
        ZOSObject zosObject = this.createObject(zosBucket, objectInfo, true);
        return zosObject.getObjectData();
    }


    /* Create an object in the named bucket with a stream open for writing its data */
    public ZOSObject createObject(JSONObject object) throws ZOSException {
        String bucketName = object.getString("bucketName");
        ZOSBucket zosBucket = validateAndFindBucket(bucketName);
        return createObject(zosBucket, object, true);
    }

    public ZOSObject createObject(ZOSBucket zosBucket, JSONObject object, boolean includeStreamToWrite) throws ZOSException {
        // getString throws when "key" is absent, so the check below only catches an empty string.
        String key = object.getString("key");
        if (Strings.anyNullOrEmpty(key)) {
            throw new ZOSException("Key is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        String uploadedBy = object.optString("owner", null);
        if (uploadedBy == null) {
            if (AuthManager.getInstance().isUserSessionInvolved()) {
                uploadedBy = AuthManager.getInstance().getCurrentUser().getZuid();
            } else {
                uploadedBy = "NA";
            }
        }
        String userMeta = object.has("userMetadata") ? object.getString("userMetadata") : null;
        boolean overwrite = object.has("overwrite") && object.getBoolean("overwrite");
        try {
            ZOSObject zosObject = null;
            // In a non-versioned bucket, an existing key is reused in place when overwrite is
            // true, keeping its id, owner and partition; otherwise the call fails with
            // KEY_CONFLICT. A versioned bucket always gets a new object with a new version.
            if (!zosBucket.isVersioned()) {
                ZOSObject findObject = objectService.find(zosBucket, key, null);
                if (findObject != null) {
                    if (overwrite) {
                        zosObject = findObject;
                        zosObject.setOverwrite(true);
                        zosObject.setUpdatedAt(System.currentTimeMillis());
                        // Clears any earlier ttl; a ttl in this request sets it again below.
                        zosObject.setTtl(0);
                    } else {
                        throw new ZOSException("Key already exists in bucket", ZOSException.ErrorCode.KEY_CONFLICT);
                    }
                }
            }
            boolean overwriteUserMeta = object.has("overwriteUserMeta") && object.getBoolean("overwriteUserMeta");
            if (zosObject == null) {
                // Key characters are validated only for new objects; a reused object already holds
                // this key.
                if (!objectService.isValidKeyName(key)) {
                    throw new ZOSException("Key name contains one or more invalid characters", ZOSException.ErrorCode.INVALID_KEY);
                }
                zosObject = new ZOSObject();
                Long id = objectService.generateId();
                if (id == null) {
                    throw new ZOSException("Unable to generate sequence Id", ZOSException.ErrorCode.SDK_INTERNAL_ERROR);
                }
                zosObject.setId(id);
                zosObject.setCreatedAt(Temporals.currentTimestamp());
                zosObject.setUploadedAt(System.currentTimeMillis());
                zosObject.setResourceId(UIDService.monotonicID());
                // The owner is parsed as a number from uploadedBy. A non-numeric value such as
                // "NA" becomes 0.
                zosObject.setOwner(parseLong(uploadedBy).orElse(0L));
                zosObject.setUploadedBy(uploadedBy);
                zosObject.setPartitionId(zosBucket.getRandomPartitionID());
            }
            // This check applies to both new and reused objects. A key of exactly 255 characters
            // passes.
            if (key.length() > 255) {
                throw new ZOSException("Key name should contain less than 255 characters", ZOSException.ErrorCode.INVALID_KEY);
            }
            zosObject.setBucket(zosBucket);
            zosObject.setKey(key);

            if (zosBucket.isVersioned()) {
                // Versions are lowercase monotonic ids, so each write to a versioned bucket gets a
                // new one.
                zosObject.setVersion(UIDService.monotonicID().toLowerCase());
            }

            // Compression defaults to on, which means GZIP.
            boolean isCompressible = object.has("compress") ? object.getBoolean("compress") : true;
            zosObject.setCompressed(isCompressible);
            if(isCompressible) zosObject.setCompressionType(CompressionType.GZIP);
            else zosObject.setCompressionType(CompressionType.NONE);

            // Defaults: 3 replicas, remote write on, cache enabled, octet-stream content, length
            // 0, and language en-US.
            int replicationCount = object.has("replicationCount") ? object.getInt("replicationCount") : 3;
            // The cast wraps values outside the short range, so 70000 becomes 4464.
            zosObject.setReplicationCount((short) replicationCount);

            boolean remoteWrite = object.has("drwrite") ? object.getBoolean("drwrite") : true;
            zosObject.setRemoteWrite(remoteWrite);

            boolean disableCache = object.optBoolean("disableCache");
            zosObject.setDisableCache(disableCache);

            String contentType = object.has("contentType") ? object.getString("contentType") : "application/octet-stream";
            zosObject.setContentType(contentType);

            long contentLength = object.has("contentLength") ? object.getLong("contentLength") : 0;
            zosObject.setContentLength(contentLength);

            String contentLanguage = object.has("contentLanguage") ? object.getString("contentLanguage") : "en-US";
            zosObject.setContentLanguage(contentLanguage);
            // ttl is given in seconds and stored as the epoch second at which the object may be deleted
            long ttl = object.has("ttl") ? object.getInt("ttl") : -1L;
            if (ttl > -1) {
                if (ttl < 60) {
                    throw new ZOSException(String.format("ttl value should be greater than %d ", 60L), ZOSException.ErrorCode.INVALID_TTL_VALUE);
                }
                ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
                ZonedDateTime deletabledate = zdt.plusSeconds(ttl);
                long deleteEpoch = deletabledate.toEpochSecond();
                zosObject.setTtl(deleteEpoch);
            }

            // Encryption is chosen in this order. Supplying both an id and a CSK is an error.
            // Otherwise the explicit id is used, then the CSK, then the bucket default, and
            // finally no encryption. When EAR is not configured, encryptionId and encryptionCSK
            // are ignored altogether.
            if(configurationService.isEARConfigured()) {
                long encryptionId = object.has("encryptionId") ? object.getLong("encryptionId") : -1L;
                String clientProvidedEncryptionKey = object.has("encryptionCSK") ? object.getString("encryptionCSK") : null;
                if(encryptionId != -1L && clientProvidedEncryptionKey != null){
                    throw new ZOSException("Only provide a single encryption id", ZOSException.ErrorCode.FILE_ENCRYPTION_ERROR);
                }
                else if(encryptionId != -1L){
                    LOG.info("Encryption ID found");
                    zosObject.defaultEncryption(encryptionId);
                }
                else if(clientProvidedEncryptionKey != null){
                    LOG.info("Encryption CSK found");
                    zosObject.cskEncryption(clientProvidedEncryptionKey);
                }
                else if(zosBucket.isDefaultEncryptionEnabled()){
                    String dataspaceId;
                    if (zosBucket.getDataspaceId() != null) {
                        dataspaceId = zosBucket.getDataspaceId();
                    } else {
                        dataspaceId = getCurrentDataspaceId().orElseThrow(() ->
                                new ZOSException("unable to detect dataspaceId for encryption :: 'encryptionId' is required in objectInfo",
                                        ZOSException.ErrorCode.INVALID_PARAMS));
                    }
                    LOG.info("Default encryption enabled for bucket :: using current dataspace ID as encryption ID");
                    // Long.parseLong throws an unchecked NumberFormatException for a non-numeric
                    // dataspace id, and neither catch below handles it.
                    zosObject.defaultEncryption(Long.parseLong(dataspaceId));
                }
                else{
                    LOG.warning("No Encryption ID or CSK provided :: Skipping encryption");
                    zosObject.noEncryption();
                }
            }
            else{
                LOG.info("Encryption service is disabled :: Skipping encryption key checks");
                zosObject.noEncryption();
            }

            // Without a stream nothing is stored yet, and user metadata is attached only when
            // overwriteUserMeta is set. With a stream, the metadata and the overwrite flag go to
            // the storage service before it is opened.
            if (!includeStreamToWrite) {
                if (overwriteUserMeta) {
                    zosObject.setObjectUserMetadata(userMeta);
                }
                return zosObject;
            } else {
                StorageService storageService = getStoreForWrite(object, zosObject);
                storageService.setUserMetadata(userMeta, overwriteUserMeta);
                ZOSOutputStream out = storageService.store(configurationService.getEarRefreshToken());
                zosObject.setObjectData(out);
                return zosObject;
            }

        } catch (StratusException e) {
            throw new ZOSException(e);
        } catch (StorageException e) {
            // The rate-limit code is checked before OBJECT_EXISTS is mapped to KEY_CONFLICT.
            checkRateLimitException(e.getErrorCode(), "Rate limit exceeded while uploading object in the bucket");
            if (e.getErrorCode() == StorageException.ErrorCode.OBJECT_EXISTS) {
                throw new ZOSException("Object already exists in bucket", ZOSException.ErrorCode.KEY_CONFLICT);
            }
            throw new ZOSException(e);
        }
    }

}
