/*
 * Uploads entries pulled from zip archives as stored objects, and decides which objects go into a
 * zip and under what entry names. An entry upload either reuses the existing object in an
 * unversioned bucket as an overwrite or builds a new one with a generated id. It then applies key,
 * TTL, compression and encryption settings and streams the entry's input through a
 * ZipStorageService output. The entry-name and filter methods consult the payload's optional
 * object handler first and then its top-versions flag.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.stratus.util.Streams;
import com.zoho.stratus.util.Strings;
import com.zoho.stratus.util.Temporals;
import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.entity.object.ZipObjectsHandler;
import com.zoho.zos.commons.entity.object.ZipObjectsPayload;
import com.zoho.zos.commons.entity.object.zip.ZipExtractTask;
import com.zoho.zos.commons.entity.object.zip.ZipExtractTaskEntity;
import com.zoho.zos.commons.entity.object.zip.ZipObject;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.commons.service.StorageService;
import com.zoho.zos.commons.service.UIDService;
import com.zoho.zos.commons.service.ZipService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

public class ZipServiceImpl implements ZipService {

  private static final Logger LOG = Logger.getLogger(ZipServiceImpl.class.getName());
  private final ObjectService objectService;
  private final ConfigurationService configurationService;

  /**
   * A version equal to this marker is treated as having no version, so nothing is appended to the
   * entry name.
   */
  private static final String NO_VERSION = "NV";
  private static final String KEY_VERSION_SEPARATOR = "-";


  public ZipServiceImpl() {
    this.objectService = ComponentRegistry.resolve(ObjectService.class);
    configurationService = ComponentRegistry.resolve(ConfigurationService.class);
  }

  @Override
  public void submitZipExtractTask(ZOSBucket bucket, ZipExtractTaskEntity zipExtractTaskEntity) throws ZOSException {

    try {
      ZipExtractTask zipExtractTask = new ZipExtractTask();
      // The extract task runs on the calling thread; its IOException is wrapped in a ZOSException.
      zipExtractTask.run(zipExtractTaskEntity);
    } catch (IOException e) {
      throw new ZOSException(e);
    }
  }

  @Override
  public void uploadZipEntry(ZipObject zipObject) throws ZOSException {
    String key = zipObject.getObjectKey();
    String uploadedBy = zipObject.getUploadedBy();
    ZOSBucket bucket = zipObject.getBucket();
    try {
      ZOSObject object = null;
      // Only unversioned buckets reuse an existing object. Versioned buckets always get a new
      // object carrying a fresh version id.
      if (!bucket.isVersioned()) {
        ZOSObject existingObject = objectService.find(bucket, key, null);
        if (existingObject != null) {
          object = existingObject;
          object.setOverwrite(true);
          object.setUpdatedAt(System.currentTimeMillis());
          // This TTL reset is later replaced by the entry's own TTL.
          object.setTtl(0);
        }
      }
      boolean overwriteUserMeta = true;

      if (object == null) {
        // The key character check applies only to new objects, while the length check below
        // applies to both new and reused ones.
        if (!objectService.isValidKeyName(key)) {
          throw new ZOSException("Key name contains one or more invalid characters",
              ZOSException.ErrorCode.INVALID_KEY);
        }

        object = new ZOSObject();

        Long sequenceId = objectService.generateId();
        if (sequenceId == null) {
          throw new ZOSException("Unable to generate sequence Id",
              ZOSException.ErrorCode.SDK_INTERNAL_ERROR);
        }
        object.setId(sequenceId);
        object.setCreatedAt(Temporals.currentTimestamp());
        object.setUploadedAt(System.currentTimeMillis());
        object.setResourceId(UIDService.monotonicID());
        // A numeric uploader becomes the owner, for example "123" gives 123. Null or non-numeric
        // values such as "abc" give 0.
        object.setOwner(parseLong(uploadedBy).orElse(0L));
        object.setUploadedBy(uploadedBy);
      }

      // Keys of up to 255 characters pass; 256 or more are rejected.
      if (key.length() > 255) {
        throw new ZOSException("Key name should contain less than 255 characters",
            ZOSException.ErrorCode.INVALID_KEY);
      }
      object.setBucket(bucket);
      object.setKey(key);
      object.setContentType(zipObject.getMimeType());
      object.setPartitionId(zipObject.getPartitionId());
      object.setTtl(zipObject.getTtl());

      if (bucket.isVersioned()) {
        // Each upload into a versioned bucket gets a new lowercase monotonic id as its version.
        object.setVersion(UIDService.monotonicID().toLowerCase());
      }

      boolean compress = zipObject.isCompressObjects();
      object.setCompressed(compress);
      if (compress) {
        object.setCompressionType(CompressionType.GZIP);
      }

      if (configurationService.isEARConfigured()) {
        if (bucket.isDefaultEncryptionEnabled()) {
          String dataspaceId = bucket.getDataspaceId();
          if (dataspaceId == null) {
            throw new ZOSException("Bucket DataspaceId is null", ZOSException.ErrorCode.INVALID_PARAMS);
          }
          LOG.info("Default encryption enabled for bucket :: using current dataspace ID as encryption ID");
          // The dataspace id must parse as a long. A NumberFormatException here is not among the
          // caught types and escapes unwrapped.
          object.defaultEncryption(Long.parseLong(dataspaceId));
        } else {
          object.noEncryption();
        }
      } else {
        LOG.info("Encryption service is disabled :: Skipping encryption key checks");
        object.noEncryption();
      }

      StorageService storageService = new ZipStorageService(object, zipObject.getDfsStore());
      if (zipObject.hasUserMetadata()) {
        storageService.setUserMetadata(zipObject.getUserMetadata(), overwriteUserMeta);
      }

      // The store call opens the output with the configured refresh token; the entry's bytes are
      // copied in and the stream closed.
      ZOSOutputStream out = storageService.store(configurationService.getEarRefreshToken());
      Streams.transferTo(zipObject.getInputStream(), out);
      out.close();
    } catch (StratusException | StorageException | ZOSException | IOException e) {
      throw new ZOSException(e);
    }
  }

  @Override
  public String getZipEntryKey(ZOSObject object, ZipObjectsPayload zipObjectsPayload) {
    ZipObjectsHandler zipObjectsHandler = zipObjectsPayload.getObjectHandler();
    // A non-empty key from the handler overrides all other naming rules.
    if (!Objects.isNull(zipObjectsHandler)) {
      String keyFromHandler = zipObjectsHandler.objectKeyProvider(object);
      if (!Strings.isNullOrEmpty(keyFromHandler)) {
        return keyFromHandler;
      }
    }

    boolean isZipTopVersions = zipObjectsPayload.isZipTopVersions();
    String key = object.getKey();

    // In top-versions mode each key appears once, so no version suffix is needed.
    if (isZipTopVersions) {
      return key;
    }

    // For example, key "a.txt" with version "abc" becomes "a.txt-abc", while version "NV" or an
    // empty version leaves "a.txt".
    if (!Strings.isNullOrEmpty(object.getVersion()) && !object.getVersion()
        .equals(NO_VERSION)) {
      key += KEY_VERSION_SEPARATOR + object.getVersion();
    }
    return key;
  }

  @Override
  public boolean isNotAllowedByObjectHandler(ZOSObject object, ZipObjectsPayload zipObjectsPayload) {
    ZipObjectsHandler zipObjectsHandler = zipObjectsPayload.getObjectHandler();
    // Without a handler every object is allowed; with one, the object is rejected when
    // handleObject returns false.
    return !Objects.isNull(zipObjectsHandler) && !zipObjectsHandler.handleObject(object);
  }

  @Override
  public boolean isNotAllowedByZipTopVersionsCriteria(ZOSObject object, ZipObjectsPayload zipObjectsPayload, String previousObjectKey) {
    boolean isZipTopVersions = zipObjectsPayload.isZipTopVersions();
    String currentObjectKey = object.getKey();
    // Rejects an object whose key equals the one before it. With keys arriving as a, a, b, the
    // second a is rejected, so only the first of each run is zipped.
    return isZipTopVersions && currentObjectKey.equals(previousObjectKey);
  }

  /**
   * Wraps Long.parseLong so a malformed or null string gives an empty Optional instead of an
   * exception.
   */
  private static Optional<Long> parseLong(String string) {
    try {
      return Optional.of(Long.parseLong(string));
    } catch (NumberFormatException e) {
      return Optional.empty();
    }
  }
}
