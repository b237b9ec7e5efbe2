/*
 * Stores one entry taken from a zip archive as an object in a bucket, and runs zip extraction
 * tasks on behalf of callers. For an unversioned bucket, uploadZipEntry reuses the object already
 * stored under the same key and marks it for overwrite; otherwise it builds a new object with a
 * generated sequence id, resource id and owner. It then sets the key, content type, version,
 * compression and encryption on that object, and streams the entry's bytes through a
 * ZipStorageService tied to the zip's DFS store. Every checked failure along the way reaches the
 * caller as a ZOSException.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.stratus.util.Streams;
import com.zoho.stratus.util.Temporals;
import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ZOSObject;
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
import java.util.Optional;
import java.util.logging.Logger;

public class ZipServiceImpl implements ZipService {

	private static final Logger LOG = Logger.getLogger(ZipServiceImpl.class.getName());
	/**
	 * Both services are looked up once, when the instance is constructed, and are shared by every
	 * call on it.
	 */
	private final ObjectService objectService = ComponentRegistry.resolve(ObjectService.class);
	private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);

	@Override
	public void submitZipExtractTask(ZOSBucket bucket, ZipExtractTaskEntity zipExtractTaskEntity) throws ZOSException {
		try {
			ZipExtractTask zipExtractTask = new ZipExtractTask();
			// run is called directly on a new task, so this method returns only after run
			// finishes, and an IOException from run reaches the caller wrapped in a ZOSException.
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
			// Only unversioned buckets look up an existing object; a versioned bucket always takes
			// the new-object branch below and gets a fresh version id.
			if (!bucket.isVersioned()) {
				ZOSObject existingObject = objectService.find(bucket, key, null);
				if (existingObject != null) {
					object = existingObject;
					object.setOverwrite(true);
					object.setUpdatedAt(System.currentTimeMillis());
					// The TTL is reset to 0 on the object being overwritten.
					object.setTtl(0L);
				}
			}

			boolean overwriteUserMeta = true;

			// When user overwrites existing object, user metadata should also be overwritten.

			if (object == null) {
				// Key characters are checked only when a new object is created, because a reused
				// object was already found under this key.
				if (!objectService.isValidKeyName(key)) {
					throw new ZOSException("Key name contains one or more invalid characters", ZOSException.ErrorCode.INVALID_KEY);
				}
				object = new ZOSObject();
				Long sequenceId = objectService.generateId();
				if (sequenceId == null) {
					throw new ZOSException("Unable to generate sequence Id", ZOSException.ErrorCode.SDK_INTERNAL_ERROR);
				}
				object.setId(sequenceId);
				object.setCreatedAt(Temporals.currentTimestamp());
				object.setUploadedAt(System.currentTimeMillis());
				object.setResourceId(UIDService.monotonicID());
				// The owner is the numeric form of the uploader: "1024" gives 1024, while "abc" or
				// null makes Long.parseLong throw and yields 0.
				object.setOwner(parseLong(uploadedBy).orElse(0L));
				object.setUploadedBy(uploadedBy);
			}
			// The length check applies to both new and reused objects: a 256-character key is
			// rejected and a 255-character key passes.
			if (key.length() > 255) {
				throw new ZOSException("Key name should contain less than 255 characters", ZOSException.ErrorCode.INVALID_KEY);
			}
			object.setBucket(bucket);
			object.setKey(key);
			object.setContentType(zipObject.getMimeType());

			if (bucket.isVersioned()) {
				// A versioned bucket gets a new lowercased monotonic id as the version on every
				// upload.
				object.setVersion(UIDService.monotonicID().toLowerCase());
			}

			boolean compress = zipObject.isCompressObjects();
			object.setCompressed(compress);
			if (compress) {
				object.setCompressionType(CompressionType.GZIP);
			}

			//Performing encryption updates
			//If encryption service is disabled in config, assigning default values and proceeding with txn.
			if (configurationService.isEARConfigured()) {
				// With EAR configured, the bucket's dataspace ID is parsed as a long and used as
				// the encryption id. A non-numeric ID throws NumberFormatException, which is not
				// among the exception types wrapped below.
				if (bucket.isDefaultEncryptionEnabled()) {
					String dataspaceId = bucket.getDataspaceId();
					if (dataspaceId == null) {
						throw new ZOSException("Bucket DataspaceId is null", ZOSException.ErrorCode.INVALID_PARAMS);
					}
					LOG.info("Default encryption enabled for bucket :: using current dataspace ID as encryption ID");
					object.defaultEncryption(Long.parseLong(dataspaceId));
				} else {
					object.noEncryption();
				}
			} else {
				LOG.info("Encryption service is disabled :: Skipping encryption key checks");
				object.noEncryption();
			}

			// The storage service is bound to this object and the zip's DFS store, and user
			// metadata is set on it before store() opens the output stream.
			StorageService storageService = new ZipStorageService(object, zipObject.getDfsStore());

			if (zipObject.hasUserMetadata()) {
				storageService.setUserMetadata(zipObject.getUserMetadata(), overwriteUserMeta);
			}
			// The stream is closed only after the whole entry input has been copied into it.
			ZOSOutputStream out = storageService.store(configurationService.getEarRefreshToken());
			Streams.transferTo(zipObject.getInputStream(), out);
			out.close();

		} catch (StratusException | StorageException | ZOSException | IOException e) {
			// ZOSExceptions thrown above are also wrapped here, so the caller's exception has the
			// original as its cause.
			throw new ZOSException(e);
		}
	}

	/**
	 * Returns empty instead of throwing for any text that Long.parseLong rejects, including null.
	 */
	private static Optional<Long> parseLong(String string) {
		try {
			return Optional.of(Long.parseLong(string));
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
	}
}
