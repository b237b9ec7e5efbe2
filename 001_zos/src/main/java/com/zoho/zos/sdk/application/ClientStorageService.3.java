package com.zoho.zos.sdk.application;

import com.adventnet.dfs.ClientType;
import com.zoho.stratus.util.Streams;
import com.zoho.stratus.util.Strings;
import com.zoho.zos.commons.entity.PathInfo;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.commons.entity.object.GetObjectParams;
import com.zoho.zos.commons.entity.object.ReadZipEntry;
import com.zoho.zos.commons.entity.object.UserMetadataAction;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.commons.service.StorageService;
import com.zoho.zos.commons.service.impl.DfsStorageService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.commons.storage.ZOSInputStream;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.models.UpdateUserMetadataParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class ClientStorageService {
	private static final Logger LOG = Logger.getLogger(ClientStorageService.class.getName());
	private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
	private final ObjectService objectService = ComponentRegistry.resolve(ObjectService.class);

	private StorageService getStoreForWrite(JSONObject objectInfo, ZOSObject object) throws StorageException {
		// Only a positive enterpriseClientType selects a client-type store. An absent key, 0 or a
		// negative value takes the default constructor with true.
		int enterpriseClientType = objectInfo.has("enterpriseClientType") ? objectInfo.getInt("enterpriseClientType") : -1;
		if (enterpriseClientType > 0) {
			return new DfsStorageService(object, this.configurationService.getServiceId(), ClientType.getClientType(enterpriseClientType));
		}
		return new DfsStorageService(object, this.configurationService.getServiceId(), true);
	}

	/**
	 * <p>This method is used to update the user metadata for an existing object.</p>
	 *
	 * @param objectInfo {@link JSONObject} instance that holds the information like bucket name, key, version and userMetadata.
	 * @throws ZOSException if an error occurs while updating the user meta data for an existing object.
	 */
	public void updateUserMetadata(JSONObject objectInfo) throws ZOSException {
		String bucketName = objectInfo.getString("bucketName");
		String key = objectInfo.getString("key");
		String version = objectInfo.has("version") ? objectInfo.getString("version") : null;
		ZOSBucket bucket = validateAndFindBucket(bucketName);
		try {
			// On a versioned bucket, a null or empty version is rejected before lookup.
			// Unversioned buckets accept null and let find pick the object.
			if (bucket.isVersioned() && Strings.isNullOrEmpty(version)) {
				throw new ZOSException("Object Version is required", ZOSException.ErrorCode.INVALID_PARAMS);
			}
			ZOSObject object = this.objectService.find(bucket, key, version);
			if (object == null) {
				throw new ZOSException(String.format("Specified key %s does not exist in bucket %s: ", new Object[] { key, bucketName }),
						ZOSException.ErrorCode.KEY_NOT_FOUND);
			}
			String userMeta = objectInfo.has("userMetadata") ? objectInfo.getString("userMetadata") : null;
			ObjectService objectService = ComponentRegistry.resolve(ObjectService.class);
			objectService.updateUserMetadata(object, userMeta);
			objectService.update(object);
		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
	}

	/**
	 * <p>This method is used to update the user metadata for an existing object.</p>
	 *
	 * @param updateUserMetadataParams {@link UpdateUserMetadataParams} instance that holds the information like bucket name, key, version and userMetadata.
	 * @throws ZOSException if an error occurs while updating the user meta data for an existing object.
	 */
	public void updateUserMetadata(UpdateUserMetadataParams updateUserMetadataParams) throws ZOSException {
		try {
			ZOSBucket bucket;
			// A caller-supplied bucket skips the name lookup. The error message therefore uses
			// bucket.getName(), since the name field may be empty.
			if (updateUserMetadataParams.getBucket() == null) {
				bucket = validateAndFindBucket(updateUserMetadataParams.getBucketName());
			} else {
				bucket = updateUserMetadataParams.getBucket();
			}
			ZOSObject object = this.objectService.find(bucket, updateUserMetadataParams.getKey(), updateUserMetadataParams.getVersion());
			if (object == null) {
				throw new ZOSException(String.format("Specified key %s does not exist in bucket %s: ", new Object[] { updateUserMetadataParams.getKey(), bucket.getName() }),
						ZOSException.ErrorCode.KEY_NOT_FOUND);
			}
			this.objectService.updateUserMetadata(object, updateUserMetadataParams.getUserMetadata());
			this.objectService.update(object);
		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while updating meta data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
	}

	/**
	 * Decision table: existing metadata with non-empty input gives UPDATE, and with null or ""
	 * gives DELETE. No existing metadata with null input gives NONE, while "" gives ADD, because
	 * only null counts as absent in that branch.
	 */
	private UserMetadataAction getMetadataOperation(ZOSObject object, String userMeta) {
		UserMetadataAction userMetadataAction;
		if (object.hasUserMetadata()) {
			if (userMeta != null && !userMeta.isEmpty()) {
				LOG.info("Additional metadata found to update");
				userMetadataAction = UserMetadataAction.UPDATE;
			} else {
				LOG.info("No Additional metadata found so delete the old metadata");
				userMetadataAction = UserMetadataAction.DELETE;
			}
		} else if (userMeta == null) {
			LOG.info("No Additional metadata found");
			userMetadataAction = UserMetadataAction.NONE;
		} else {
			LOG.info("Additional metadata found to add");
			userMetadataAction = UserMetadataAction.ADD;
		}
		return userMetadataAction;
	}

	/**
	 * <p>This method retrieves the objects from the DFS store by the metadata stored in the ZOSObject instance.</p>
	 *
	 * @param objectInfo JSONObject with bucketName and key
	 * @return the object stored in DFS
	 */
	@Deprecated
	public ZOSObject getObject(JSONObject objectInfo) throws ZOSException {
		String bucketName = objectInfo.getString("bucketName");
		String key = objectInfo.getString("key");
		String version = objectInfo.has("version") ? objectInfo.getString("version") : null;
		ZOSBucket bucket = validateAndFindBucket(bucketName);
		try {
			ZOSObject object = this.objectService.find(bucket, key, version);
			if (object == null) {
				throw new ZOSException(String.format("Specified key %s does not exist in bucket %s: ", new Object[] { key, bucketName }), ZOSException.ErrorCode.KEY_NOT_FOUND);
			}
			// When retrieveMeta is absent, it defaults to true here, unlike listObjects, where it
			// defaults to false.
			boolean retrieveMeta = (!objectInfo.has("retrieveMeta") || objectInfo.getBoolean("retrieveMeta"));
			if (retrieveMeta && object.hasUserMetadata()) {
				String userMeta = this.objectService.findUserMetaByObjectId(object.getId());
				object.setObjectUserMetadata(userMeta);
			}
			if (object.isEncrypted()) {
				// The agent check comes before any key handling, so an encrypted object fails here
				// even when the caller supplied a valid key.
				if (!this.configurationService.isEARConfigured()) {
					throw new ZOSException("trying to fetch an encrypted object, but no encryption agent is running to decrypt the file",
							ZOSException.ErrorCode.ENCRYPTION_SERVICE_ERROR);
				}
				LOG.info("Object content encrypted");
				if (object.getEncryptionType() == EncryptionType.SSE_ZOS) {
					// -1 means no decryptionId was supplied. Any other value, including 0, is used
					// directly as the encryption id and skips the bucket checks.
					long decryptionKey = objectInfo.has("decryptionId") ? objectInfo.getLong("decryptionId") : -1L;
					if (decryptionKey != -1L) {
						object.setUseCSKForEncryption(false);
						object.setEncryptionId(decryptionKey);
					} else {
						String dataspaceId;
						// Without an explicit id, decryption falls back to the bucket's default
						// encryption, so a bucket without it cannot serve this object.
						if (!bucket.isDefaultEncryptionEnabled()) {
							throw new ZOSException("Error decrypting file :: Invalid decryption key", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
						}
						if (bucket.getDataspaceId() != null) {
							dataspaceId = bucket.getDataspaceId();
						} else {
							// The bucket's own dataspace id takes priority. The current one is
							// only a fallback, and whichever is chosen must parse as a long.
							dataspaceId = getCurrentDataspaceId()
									.orElseThrow(() -> new ZOSException("unable to detect dataspaceId for decryption :: 'decryptionId' is required in objectInfo",
											ZOSException.ErrorCode.INVALID_PARAMS));
						}
						object.setUseCSKForEncryption(false);
						object.setEncryptionId(Long.parseLong(dataspaceId));
					}
				} else if (object.getEncryptionType() == EncryptionType.SSE_C) {
					String clientDecryptionKey = objectInfo.has("decryptionCSK") ? objectInfo.getString("decryptionCSK") : null;
					if (clientDecryptionKey == null) {
						throw new ZOSException("Error decrypting file :: Invalid decryption key", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
					}
					object.setUseCSKForEncryption(true);
					object.setCustomerSuppliedEncryptionKey(clientDecryptionKey);
				}
			}
			StorageService storageService = new DfsStorageService(object, this.configurationService.getServiceId());
			ZOSInputStream inputStream = storageService.fetch(this.configurationService.getEarRefreshToken());
			// When the store returns no stream, the object is returned with its content left
			// unset.
			if (inputStream != null) {
				if (object.isCompressed()) {
					// GZIPInputStream reads the gzip header when it is constructed, so a bad or
					// truncated stream fails here with an IOException rather than on the first
					// read.
					object.setObjectContent(new ZOSInputStream(new GZIPInputStream(inputStream), false));
				} else {
					object.setObjectContent(inputStream);
				}
			}
			return object;
		} catch (StratusException | IOException e) {
			// Any other encryption type gets no key set here, and the fetch proceeds with the
			// object as stored.
			throw new ZOSException(e);
		} catch (StorageException e) {
			// The rate-limit check runs first and may throw its own exception. Only after it does
			// a DFS_ERROR become NO_CONTENT.
			checkRateLimitException(e.getErrorCode(), "Rate limit exceeded while retrieving object from bucket");
			if (e.getErrorCode() == StorageException.ErrorCode.DFS_ERROR) {
				throw new ZOSException(String.format("DFS error occurred while downloading file %s from bucket %s", new Object[] { key, bucketName }),
						ZOSException.ErrorCode.NO_CONTENT);
			}
			throw new ZOSException(e);
		}
	}

	/**
	 * <p>This method retrieves the objects from the DFS store by the metadata stored in the ZOSObject instance.</p>
	 *
	 * @param objectParams {@link GetObjectParams} instance that holds information like bucket name, key and so on.
	 * @return the object stored in DFS
	 */
	public ZOSObject getObject(GetObjectParams objectParams) throws ZOSException {
		String bucketName = objectParams.getBucketName();
		String key = objectParams.getKey();
		String version = objectParams.getVersion();
		ZOSBucket bucket = validateAndFindBucket(bucketName);
		try {
			ZOSObject object = this.objectService.find(bucket, key, version);
			if (object == null) {
				throw new ZOSException(String.format("Specified key %s does not exist in bucket %s: ", new Object[] { key, bucketName }), ZOSException.ErrorCode.KEY_NOT_FOUND);
			}
			boolean retrieveMeta = objectParams.isRetrieveMeta();
			if (retrieveMeta && object.hasUserMetadata()) {
				String userMeta = this.objectService.findUserMetaByObjectId(object.getId());
				object.setObjectUserMetadata(userMeta);
			}
			if (object.isEncrypted()) {
				if (!this.configurationService.isEARConfigured()) {
					throw new ZOSException("trying to fetch an encrypted object, but no encryption agent is running to decrypt the file",
							ZOSException.ErrorCode.ENCRYPTION_SERVICE_ERROR);
				}
				LOG.info("Object content encrypted");
				if (object.getEncryptionType() == EncryptionType.SSE_ZOS) {
					long decryptionKey = objectParams.getDecryptionId();
					if (decryptionKey != -1L) {
						object.setUseCSKForEncryption(false);
						object.setEncryptionId(decryptionKey);
					} else {
						String dataspaceId;
						if (!bucket.isDefaultEncryptionEnabled()) {
							throw new ZOSException("Error decrypting file :: Invalid decryption key", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
						}
						if (bucket.getDataspaceId() != null) {
							dataspaceId = bucket.getDataspaceId();
						} else {
							dataspaceId = getCurrentDataspaceId()
									.orElseThrow(() -> new ZOSException("unable to detect dataspaceId for decryption :: 'decryptionId' is required in objectInfo",
											ZOSException.ErrorCode.INVALID_PARAMS));
						}
						object.setUseCSKForEncryption(false);
						object.setEncryptionId(Long.parseLong(dataspaceId));
					}
				} else if (object.getEncryptionType() == EncryptionType.SSE_C) {
					String clientDecryptionKey = objectParams.getDecryptionCSK();
					if (clientDecryptionKey == null) {
						throw new ZOSException("Error decrypting file :: Invalid decryption key", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
					}
					object.setUseCSKForEncryption(true);
					object.setCustomerSuppliedEncryptionKey(clientDecryptionKey);
				}
			}
			StorageService storageService = new DfsStorageService(object, this.configurationService.getServiceId());
			ZOSInputStream inputStream = storageService.fetch(this.configurationService.getEarRefreshToken());
			if (inputStream != null) {
				if (object.isCompressed()) {
					object.setObjectContent(new ZOSInputStream(new GZIPInputStream(inputStream), false));
				} else {
					object.setObjectContent(inputStream);
				}
			}
			return object;
		} catch (StratusException | IOException e) {
			throw new ZOSException(e);
		} catch (StorageException e) {
			checkRateLimitException(e.getErrorCode(), "Rate limit exceeded while retrieving object from bucket");
			if (e.getErrorCode() == StorageException.ErrorCode.DFS_ERROR) {
				throw new ZOSException(String.format("DFS error occurred while downloading file %s from bucket %s", new Object[] { key, bucketName }),
						ZOSException.ErrorCode.NO_CONTENT);
			}
			throw new ZOSException(e);
		}
	}

	/**
	 * Gets the path info for the object
	 *
	 * @param objectInfo JSONObject containing bucket name, version and key
	 * @return the PathInfo instance for the object
	 */
	public PathInfo getObjectPath(JSONObject objectInfo) throws ZOSException {
		String bucketName = objectInfo.getString("bucketName");
		String key = objectInfo.getString("key");
		String version = objectInfo.has("version") ? objectInfo.getString("version") : null;
		ZOSBucket bucket = validateAndFindBucket(bucketName);
		try {
			ZOSObject object = this.objectService.find(bucket, key, version);
			if (object == null) {
				throw new ZOSException(String.format("Specified key %s does not exist in bucket %s: ", new Object[] { key, bucketName }), ZOSException.ErrorCode.KEY_NOT_FOUND);
			}
			// The bucket id is passed as its decimal string form, alongside the on-disk name and
			// block id needed to locate the stored file.
			return new PathInfo(String.valueOf(object.getBucket().getId()), this.configurationService.getServiceId(), object.getObjectNameOnDisk(), object.getBlockId(), object
					.isCompressed(), object.isEncrypted());
		} catch (StratusException e) {
			throw new ZOSException(e);
		}
	}

	/**
	 * reads an entry from a zip file uploaded as an object without requiring decompressing the entire zip file
	 * 
	 * @param readZipEntry an instance holding the required details of the object
	 * @return stream of the requested zip entry
	 */
	public InputStream readZipEntry(ReadZipEntry readZipEntry) throws ZOSException {
		if (Strings.anyNullOrEmpty(new String[] { readZipEntry.getKey() })) {
			throw new ZOSException("Key is required to read object", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		ZOSBucket bucket = validateAndFindBucket(readZipEntry.getBucketName());
		ZOSObject object = null;
		try {
			object = this.objectService.find(bucket, readZipEntry.getKey(), readZipEntry.getVersion());
			if (object == null) {
				throw new ZOSException(String.format("Specified object %s does not exist: ", new Object[] { readZipEntry.getKey() }), ZOSException.ErrorCode.KEY_NOT_FOUND);
			}
		} catch (StratusException e) {
			throw new ZOSException(e);
		}
		// The entry is read in place from the stored bytes, so those bytes must be the plain zip.
		// An encrypted or gzip-compressed object is rejected up front.
		if (object.isEncrypted()) {
			throw new ZOSException("The zip file is additionally encrypted", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
		}
		if (object.isCompressed()) {
			throw new ZOSException("The zip file is additionally compressed", ZOSException.ErrorCode.OBJECT_IS_COMPRESSED);
		}
		try {
			StorageService storageService = new DfsStorageService(object, this.configurationService.getServiceId());
			return storageService.getNativeStore().readZipEntry(object.getObjectNameOnDisk(), object.getBlockId(), readZipEntry.getEntryName());
		} catch (Exception e) {
			throw new ZOSException(e);
		}
	}

	/**
	 * Creates a copy of existing file
	 * 
	 * @param objectInfo Json object containing information like source bucket name, destination bucket name and so forth
	 */
	public void copyObject(JSONObject objectInfo) throws ZOSException {
		String sourceBucketName = objectInfo.getString("sourceBucketName");
		String destBucketName = objectInfo.getString("destBucketName");
		String key = objectInfo.getString("key");
		String copyTo = objectInfo.has("copyTo") ? objectInfo.getString("copyTo") : null;
		// getString throws when a key is absent, so these two checks only catch empty strings,
		// except copyTo, which is read with has() and may be null.
		if (Strings.anyNullOrEmpty(new String[] { sourceBucketName, destBucketName })) {
			throw new ZOSException("SourceBucketName and DestinationBucketName is required to copy object", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		if (Strings.anyNullOrEmpty(new String[] { key, copyTo })) {
			throw new ZOSException("Key and copyTo is required to copy object", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		ZOSBucket destBucket = validateAndFindBucket(destBucketName);
		try {
			// The caller's JSONObject is modified: bucketName, key and the content fields are
			// overwritten, so it describes the destination after this call.
			objectInfo.put("bucketName", sourceBucketName);
			// Forcing retrieveMeta means the source's user metadata is loaded and can be carried
			// over to the copy.
			objectInfo.put("retrieveMeta", true);
			// Decryption of the source uses the decryptionId or decryptionCSK already in
			// objectInfo, and any ZOSException from the read passes straight through.
			ZOSObject object2 = getObject(objectInfo);
			objectInfo.put("bucketName", destBucketName);
			objectInfo.put("key", copyTo);
			objectInfo.put("contentType", object2.getContentType());
			objectInfo.put("contentLength", object2.getContentLength());
			objectInfo.put("contentLanguage", object2.getContentLanguage());
			objectInfo.put("compress", object2.isCompressed());
			if (object2.isEncrypted()) {
				if (object2.getEncryptionType() == EncryptionType.SSE_ZOS) {
					// The id used to decrypt the source is forwarded as encryptionId, so the copy
					// is written under the same key. Without it, createObject receives no SSE_ZOS
					// id.
					long decryptionKey = objectInfo.has("decryptionId") ? objectInfo.getLong("decryptionId") : -1L;
					if (decryptionKey != -1L) {
						objectInfo.put("encryptionId", decryptionKey);
					}
				} else if (object2.getEncryptionType() == EncryptionType.SSE_C) {
					String clientDecryptionKey = objectInfo.has("decryptionCSK") ? objectInfo.getString("decryptionCSK") : null;
					if (clientDecryptionKey != null) {
						objectInfo.put("encryptionCSK", clientDecryptionKey);
					}
				}
			}
			if (object2.getObjectUserMetadata() != null) {
				objectInfo.put("userMetadata", object2.getObjectUserMetadata());
			}
			// The destination object is created before any content moves. Its data stream is then
			// filled from the decompressed, decrypted source stream and closed.
			ZOSObject copyObject = createObject(destBucket, objectInfo, true);
			Streams.transferTo(object2.getObjectContent(), copyObject.getObjectData());
			copyObject.getObjectData().close();
		} catch (IOException e) {
			throw new ZOSException(e);
		}
	}

	/**
	 * rename an existing object/key to a new name
	 * 
	 * @param bucketName name of the bucket the object to be renamed is present in
	 * @param currentKey key of the object to be renamed
	 * @param renameTo new key to assign for the current key
	 */
	public void renameObject(String bucketName, String currentKey, String renameTo) throws ZOSException {
		if (Strings.anyNullOrEmpty(new String[] { bucketName, currentKey, renameTo })) {
			throw new ZOSException("bucket name, current key and the key to rename to are required", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		if (!this.objectService.isValidKeyName(renameTo)) {
			throw new ZOSException("new key name contains one or more invalid characters", ZOSException.ErrorCode.INVALID_KEY);
		}
		ZOSBucket bucket = validateAndFindBucket(bucketName);
		try {
			// Renaming is refused on versioned buckets, and this check runs before the existence
			// test.
			if (bucket.isVersioned()) {
				throw new ZOSException("renaming is not allowed in buckets with versioning", ZOSException.ErrorCode.INVALID_PARAMS);
			}
			// The target name must be free. An existing key with that name is never overwritten.
			if (this.objectService.exists(bucketName, renameTo)) {
				throw new ZOSException("provided key to rename to already exists", ZOSException.ErrorCode.KEY_CONFLICT);
			}
			this.objectService.rename(bucket, currentKey, renameTo);
		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
	}

	/**
	 * rename objects under a prefix to a common new name
	 * 
	 * @param objectsInfo JSON object with bucket name, key prefix and key to rename the objects under that prefix to
	 */
	public void renameObjectsByPrefix(JSONObject objectsInfo) throws ZOSException {
		String bucketName = objectsInfo.getString("bucketName");
		String prefix = objectsInfo.getString("prefix");
		String renameTo = objectsInfo.getString("renameTo");
		// As in copyObject, getString throws on missing keys, so this check only rejects empty
		// strings.
		if (Strings.anyNullOrEmpty(new String[] { bucketName, prefix, renameTo })) {
			throw new ZOSException("bucket name, prefix key and the key to rename to are required", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		ZOSBucket bucket = validateAndFindBucket(bucketName);
		// Here the versioning check runs before key-name validation, so a versioned bucket is
		// reported even when renameTo is also invalid.
		if (bucket.isVersioned()) {
			throw new ZOSException("Renaming is not allowed in buckets with versioning", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		if (!this.objectService.isValidKeyName(renameTo)) {
			throw new ZOSException("new key name contains one or more invalid characters", ZOSException.ErrorCode.INVALID_KEY);
		}
		try {
			this.objectService.renameByPrefix(bucket, prefix, renameTo);
		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
	}

	/**
	 * <p>This method is used to fetch key (Objects) list filtered by bucket name.</p>
	 * 
	 * @param bucketName Name of the {@link ZOSBucket}
	 * @param options Additional options to filter and manage the number of keys returned.
	 * @return List of {@link ZOSObject} available inside the bucket.
	 * @throws ZOSException if any error occurs while fetching the objects inside the bucket.
	 */
	public List<ZOSObject> listObjects(String bucketName, JSONObject options) throws ZOSException {
		if (Strings.isNullOrEmpty(bucketName)) {
			throw new ZOSException("At least bucket name is required to list objects from", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		String prefix = null;
		boolean retrieveMeta = false;
		int startAt = 0;
		int numberOfKeys = 1000;
		long beforeEpochMilli = 0L;
		boolean sortInAscending = false;
		// An empty options object is treated like null, and all defaults apply: no prefix, start
		// at 0, 1000 keys, descending order, and no time filter.
		if (options != null && options.length() != 0) {
			prefix = options.has("prefix") ? options.getString("prefix") : null;
			retrieveMeta = options.has("retrieveMeta") ? options.getBoolean("retrieveMeta") : false;
			startAt = options.has("startAt") ? options.getInt("startAt") : 0;
			numberOfKeys = options.has("numberOfKeys") ? options.getInt("numberOfKeys") : 1000;
			sortInAscending = options.has("ascendingSort") ? options.getBoolean("ascendingSort") : false;
			// 1000 is an upper limit only. Zero or negative values are not checked here and go to
			// findAllByBucket as given.
			if (numberOfKeys > 1000) {
				throw new ZOSException(String.format("Number of keys [%d] is larger than the threshold value [%d]", new Object[] { Integer.valueOf(numberOfKeys), Integer.valueOf(1000) }), ZOSException.ErrorCode.INVALID_PARAMS);
			}
			// 0 means no beforeEpoch cut-off was supplied.
			beforeEpochMilli = options.has("beforeEpoch") ? options.getLong("beforeEpoch") : 0L;
		}
		List<ZOSObject> objects = null;
		ZOSBucket bucket = validateAndFindBucket(bucketName);
		try {
			objects = this.objectService.findAllByBucket(bucket, prefix, startAt, numberOfKeys, beforeEpochMilli, sortInAscending);
			if (retrieveMeta && objects != null) {
				for (ZOSObject object : objects) {
					try {
						if (object.hasUserMetadata()) {
							String userMeta = this.objectService.findUserMetaByObjectId(object.getId());
							object.setObjectUserMetadata(userMeta);
						}
					} catch (Exception e) {
						LOG.info(String.format("Error while retrieving metadata for object /%s/%s", new Object[] { object.getBucket().getName(), object.getKey() }));
					}
				}
			}
			return objects;
		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while persisting data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
	}
}
