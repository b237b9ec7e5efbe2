package com.zoho.zos.sdk.application;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.stratus.util.Strings;
import com.zoho.stratus.util.Temporals;
import com.zoho.zos.commons.entity.bucket.BucketMetrics;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.bucket.ZOSBucketNameValidationHandler;
import com.zoho.zos.commons.entity.bucket.ZOSBucketPartitionHandler;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ContainerService;
import com.zoho.zos.commons.service.ElementService;
import com.zoho.zos.commons.service.ObjectRemovalService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.commons.service.ZipService;
import com.zoho.zos.sdk.application.auth.AuthInfo;
import com.zoho.zos.sdk.application.auth.AuthManager;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.pojo.cors.CORSConfiguration;
import com.zoho.zos.sdk.application.request.CreateBucketCorsParams;
import com.zoho.zos.sdk.application.request.DeleteBucketCorsParams;
import com.zoho.zos.sdk.application.request.DeleteCommonCorsParams;
import com.zoho.zos.sdk.application.request.GetBucketCorsParams;
import com.zoho.zos.sdk.application.request.GetBucketMetricsParams;
import com.zoho.zos.sdk.application.request.GetCommonCorsParams;
import com.zoho.zos.sdk.application.request.PutCommonCorsParams;
import com.zoho.zos.sdk.application.request.UpdateBucketCorsParams;
import com.zoho.zos.sdk.application.request.UpdateCommonCorsParams;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Process-wide singleton for bucket and CORS operations. Remote calls go through the bucket
 * support chosen by TEST_MODE, and local records go through the resolved services.
 */
public class ClientStorageService {

	private static final Logger LOG = Logger.getLogger(ClientStorageService.class.getName());

	private static final String TEST_MODE = "TEST_MODE";
	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
	private static final String DEFAULT_CONTENT_LANGUAGE = "en-US";
	private static final long DEFAULT_CONTENT_LENGTH = 0L;
	private static final int DEFAULT_REPLICATION_COUNT = 3;
	private static final long MIN_TTL_SECONDS = 60L;
	private static final long MAX_LIST_OBJECTS = 1000L;
	private static final long MAX_RESTORE_OBJECTS = 500L;
	private static final String UNKNOWN_UPLOADED_BY_VALUE = "NA";
	private static final String TOP = "Top";
	private static final String CACHE_KEY_PREFIX_OBJECT ="%s-*";
	private static final String CACHE_KEY_PREFIX_CONTAINER_ELEMENT = "%s/*";

	/**
	 * volatile is needed for the double-checked locking in instance(), so that other threads never
	 * see a partly constructed service.
	 */
	private static volatile ClientStorageService clientStorageService = null;

	private final StratusClient stratusClient;
	private final ConfigurationService configurationService;
	private final BucketService bucketService;
	private final ObjectService objectService;
	private final ObjectRemovalService objectRemovalService;
	private final ContainerService containerService;
	private final ElementService elementService;
	private final ZipService zipService;
	private final BucketSupport bucketSupport;

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	private final boolean testMode;

	/**
	 * Set only after reserveCommonSchemaIfNotExists returns, so later deletes skip the call. If
	 * the call throws, the flag stays false and the next delete tries again.
	 */
	private boolean commonSpaceReserved;

	private ClientStorageService() {
		stratusClient = StratusClient.instance();
		configurationService = ComponentRegistry.resolve(ConfigurationService.class);
		bucketService = ComponentRegistry.resolve(BucketService.class);
		objectService = ComponentRegistry.resolve(ObjectService.class);
		objectRemovalService = ComponentRegistry.resolve(ObjectRemovalService.class);
		containerService = ComponentRegistry.resolve(ContainerService.class);
		elementService = ComponentRegistry.resolve(ElementService.class);
		zipService = ComponentRegistry.resolve(ZipService.class);
		stratusClient.doAuthenticateStratusClient(configurationService);
		commonSpaceReserved = false;

		// equalsIgnoreCase returns false for a null config value, so a missing TEST_MODE selects
		// the default bucket support.
		testMode = "true".equalsIgnoreCase(configurationService.getConfig(TEST_MODE));
		// The test-mode choice is fixed for the lifetime of the singleton.
		bucketSupport = testMode ? new DevelopmentBucketSupport() : new DefaultBucketSupport();
	}

	/**
	 * If the constructor throws, for example during client authentication, the field stays null
	 * and the next call retries the construction.
	 */
	public static ClientStorageService instance() {
		if (clientStorageService == null) {
			synchronized (ClientStorageService.class) {
				if (clientStorageService == null) {
					clientStorageService = new ClientStorageService();
				}
			}
		}

		return clientStorageService;
	}

	/**
	 * @param bucketInfo JSON object containing bucket details:
	 *                   - bucketName (required): name of bucket to create
	 *                   - owner (optional): zuid of the bucket owner, default: current user
	 *                   - dataspaceId (optional): dataspaceId of the user or system,
	 *                   default: current user dataspaceId, required if current session is non user context
	 *                   - maxPartitions (optional): max number of writable partitions to have at a time.
	 *                   default: 1
	 *                   - versioned (optional): versioning enabled, default: false
	 *                   - defaultEncryption (optional): encrypt objects by default, default: true
	 * @throws ZOSException In case of exception
	 */
	public void createBucket(JSONObject bucketInfo) throws ZOSException {
		// A missing bucketName becomes an empty string, so the check below covers both the missing
		// and the empty case.
		String bucketName = bucketInfo.has("bucketName") ? bucketInfo.getString("bucketName") : "";
		if (Strings.isNullOrEmpty(bucketName)) {
			throw new ZOSException("Bucket name is required", ZOSException.ErrorCode.INVALID_PARAMS);
		}

		// An explicit owner takes precedence. Otherwise the current user's ZUID is used, and a
		// session with no user must supply one.
		Long owner = bucketInfo.has("owner") ? bucketInfo.getLong("owner") : null;
		if (owner == null) {
			if (AuthManager.getInstance().getCurrentUser() == null) {
				throw new ZOSException("'owner' property is mandatory for unauthenticated sessions", ZOSException.ErrorCode.INVALID_PARAMS);
			}

			owner = AuthManager.getInstance().getCurrentUser().getZUID();
		}

		String dataspaceId;
		if (bucketInfo.has("dataspaceId")) {
			dataspaceId = bucketInfo.getString("dataspaceId");
		} else {
			// Without an explicit dataspaceId, the current session's dataspace is used. If the
			// session has none, the request is rejected as INVALID_PARAMS.
			dataspaceId = getCurrentDataspaceId().orElseThrow(() ->
					new ZOSException("unauthenticated session :: 'dataspaceId' field required in bucketInfo", ZOSException.ErrorCode.INVALID_PARAMS));
		}

		// An explicitly supplied dataspaceId can still be empty, so it is checked again here.
		if (Strings.isNullOrEmpty(dataspaceId)) {
			throw new ZOSException("'dataspaceId' field in bucketInfo is null or empty", ZOSException.ErrorCode.INVALID_PARAMS);
		}

		// Defaults to 1 partition. The long value, not the int passed to validation, is what gets
		// stored on the bucket.
		long maxPartition = bucketInfo.optLong("maxPartitions", 1);
		validateMaxPartition((int) maxPartition);

		// Versioning is off unless the field is present and true.
		boolean versioned = bucketInfo.has("versioned") && bucketInfo.getBoolean("versioned");

		// Encryption is on unless the field is explicitly false.
		boolean defaultEncryption = bucketInfo.optBoolean("defaultEncryption", true);

		AuthInfo authInfo = getCurrentSessionInfo();

		try {
			ZOSBucketNameValidationHandler.validate(bucketName, true);

			// The bucket starts with an empty active-partition list. The partition handler adds
			// partitions after the local save.
			createBucketInternal(bucketName, owner, dataspaceId, versioned, defaultEncryption, maxPartition, new LinkedList<>(), authInfo);
		} catch (IllegalArgumentException e) {
			throw new ZOSException(e.getMessage(), ZOSException.ErrorCode.INVALID_BUCKET_NAME);
		}
	}
	

	/**
	 * Add cors
	 *
	 * @param createBucketCorsParams cors parameters, including the name of the bucket to put cors on
	 * @throws ZOSException In case of exception
	 */
	public void putBucketCors(CreateBucketCorsParams createBucketCorsParams) throws ZOSException {
		// The bucket must resolve locally before the remote CORS call is made.
		validateAndFindBucket(createBucketCorsParams.getBucketName());

		try {
			int response = bucketSupport.putBucketCors(createBucketCorsParams);

			// The ZOSException thrown for a non-200 reply is itself caught by the generic handler
			// below, logged as SEVERE and rethrown with the same message and ADD_CORS_ERROR code.
			// Only an exact 200 counts as success; any other 2xx is treated as a failure.
			if (response != 200) {
				throw new ZOSException("Failed to add bucket cors ", ZOSException.ErrorCode.ADD_CORS_ERROR);
			}

			LOG.info(String.format("Cors added to bucket %s", createBucketCorsParams.getBucketName()));

		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while trying to persist data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		} catch (Exception e) { // Need to catch the global exception
			LOG.log(Level.SEVERE, "IOException", e);
			LOG.info("Remote Server Exception " + e.getMessage());
			throw new ZOSException(e.getMessage(), ZOSException.ErrorCode.ADD_CORS_ERROR);
		}
	}

    /**
     * update cors configuration rules
     *
     * @param updateBucketCorsParams cors parameters, including the name of the bucket to update cors on
     * @throws ZOSException In case of exception
     */
	public void updateBucketCors(UpdateBucketCorsParams updateBucketCorsParams) throws ZOSException {
		validateAndFindBucket(updateBucketCorsParams.getBucketName());

		try {
			int response = bucketSupport.updateBucketCors(updateBucketCorsParams);

			if (response != 200) {
				throw new ZOSException("Failed to update bucket cors ", ZOSException.ErrorCode.UPDATE_CORS_ERROR);
			}

			LOG.info(String.format("Cors updated to bucket %s", updateBucketCorsParams.getBucketName()));

		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while trying to persist data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		} catch (Exception e) { // Need to catch the global exception
			LOG.log(Level.SEVERE, "IOException", e);
			LOG.info("Remote Server Exception " + e.getMessage());
			throw new ZOSException(e.getMessage(), ZOSException.ErrorCode.UPDATE_CORS_ERROR);
		}
	}

	/**
	 * Delete bucket cors configuration
	 *
	 * @param deleteBucketCorsParams delete parameters, including the name of the bucket to delete cors from
	 * @throws ZOSException In case of exception
	 */
	public void deleteBucketCors(DeleteBucketCorsParams deleteBucketCorsParams) throws ZOSException {
		validateAndFindBucket(deleteBucketCorsParams.getBucketName());

		try {

			int response = bucketSupport.deleteBucketCors(deleteBucketCorsParams);

			if (response != 200) {
				throw new ZOSException("Failed to delete bucket cors ", ZOSException.ErrorCode.DELETE_CORS_ERROR);
			}

			LOG.info(String.format("Cors deleted from bucket %s", deleteBucketCorsParams.getBucketName()));


		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while trying to persist data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		} catch (Exception e) { // Need to catch the global exception
			LOG.log(Level.SEVERE, "IOException", e);
			LOG.info("Remote Server Exception " + e.getMessage());
			throw new ZOSException(e.getMessage(), ZOSException.ErrorCode.DELETE_CORS_ERROR);
		}

	}

	/**
	 * Get bucket cors
	 *
	 * @param getBucketCorsParams containing fetch bucket cors parameters:
	 *                            - bucketName (required): name of bucket to get bucket cors
	 * @return the bucket's cors configuration, if any
	 * @throws ZOSException In case of exception
	 */
	public Optional<CORSConfiguration> getBucketCors(GetBucketCorsParams getBucketCorsParams) throws ZOSException {
		validateAndFindBucket(getBucketCorsParams.getBucketName());

		try {
			return bucketSupport.getBucketCors(getBucketCorsParams);
		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while trying to persist data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		} catch (Exception e) { // Need to catch the global exception
			LOG.log(Level.SEVERE, "IOException", e);
			LOG.info("Remote Server Exception " + e.getMessage());
			throw new ZOSException(e.getMessage(), ZOSException.ErrorCode.GET_CORS_ERROR);
		}

	}

	/**
	 * Add common cors
	 *
	 * @param putCommonCorsParams cors parameters for the dataspace
	 * @throws ZOSException In case of exception
	 */
	public void putCommonCors(PutCommonCorsParams putCommonCorsParams) throws ZOSException {

		// Common CORS is scoped to a dataspace, so no bucket lookup is done first.
		try {

			int response = bucketSupport.putCommonCors(putCommonCorsParams);

			if (response != 200) {
				throw new ZOSException("Failed to add dataspace cors ", ZOSException.ErrorCode.ADD_COMMON_CORS_ERROR);
			}

			// The supplier form defers building the message until INFO logging is enabled.
			LOG.info(() -> String.format("Cors added to dataspace %s", putCommonCorsParams.getDataspaceId()));

		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while trying to persist data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		} catch (Exception e) { // Need to catch the global exception
			LOG.info(() -> "Remote Server Exception " + e.getMessage());
			throw new ZOSException(e.getMessage(), ZOSException.ErrorCode.ADD_COMMON_CORS_ERROR);
		}

	}

    /**
     * update common cors configuration rules
     *
     * @param updateCommonCorsParams cors parameters for the dataspace
     * @throws ZOSException In case of exception
     */
	public void updateCommonCors(UpdateCommonCorsParams updateCommonCorsParams) throws ZOSException {

		try {
			int response = bucketSupport.updateCommonCors(updateCommonCorsParams);

			if (response != 200) {
				throw new ZOSException("Failed to update dataspace cors ", ZOSException.ErrorCode.UPDATE_COMMON_CORS_ERROR);

			}

			LOG.info(() -> String.format("Cors updated for the dataspace %s", updateCommonCorsParams.getDataspaceId()));

		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while trying to persist data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		} catch (Exception e) { // Need to catch the global exception
			LOG.info(() -> "Remote Server Exception " + e.getMessage());
			throw new ZOSException(e.getMessage(), ZOSException.ErrorCode.UPDATE_COMMON_CORS_ERROR);
		}
	}

	/**
	 * Delete common cors configuration
	 *
	 * @param deleteCommonCorsParams delete parameters for the dataspace cors
	 * @throws ZOSException In case of exception
	 */
	public void deleteCommonCors(DeleteCommonCorsParams deleteCommonCorsParams) throws ZOSException {
		try {
			int response = bucketSupport.deleteCommonCors(deleteCommonCorsParams);

			if (response != 200) {
				throw new ZOSException("Failed to delete dataspace cors ", ZOSException.ErrorCode.DELETE_COMMON_CORS_ERROR);
			}

			LOG.info(() -> String.format("Cors deleted for dataspace %s", deleteCommonCorsParams.getDataspaceId()));


		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while trying to persist data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		} catch (Exception e) { // Need to catch the global exception
			LOG.info(() -> "Remote Server Exception " + e.getMessage());
			throw new ZOSException(e.getMessage(), ZOSException.ErrorCode.DELETE_COMMON_CORS_ERROR);
		}

	}

	/**
	 * get common cors configuration
	 *
	 * @param getCommonCorsParams fetch parameters for the dataspace cors
	 * @return the dataspace's cors configuration, if any
	 * @throws ZOSException In case of exception
	 */
	public Optional<CORSConfiguration> getCommonCors(GetCommonCorsParams getCommonCorsParams) throws ZOSException {

		try {
			 return bucketSupport.getCommonCors(getCommonCorsParams);
		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while trying to fetch data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		} catch (Exception e) { // Need to catch the global exception
			LOG.info(() -> "Remote Server Exception " + e.getMessage());
			throw new ZOSException(e.getMessage(), ZOSException.ErrorCode.GET_COMMON_CORS_ERROR);
		}

	}

	private void createBucketInternal(String bucketName, Long ownerZUID, String dataspaceId, boolean versioned,
									  boolean encryptObjectByDefault, long maxPartition, List<Integer> currentPartition,
									  AuthInfo authInfo) throws ZOSException {
		try {
			// The local lookup rejects known names before any remote call. The remote server can
			// still answer 409 for a name it already holds.
			ZOSBucket existingBucket = bucketService.lookupByName(bucketName);

			if (existingBucket != null) {
				throw new ZOSException("Bucket name is not unique. Please try a different name.", ZOSException.ErrorCode.BUCKET_NAME_CONFLICT);
			}
		} catch (StratusException e) {
			throw new ZOSException(e, ZOSException.ErrorCode.INTERNAL_DB_ERROR);
		}

		try {
			// In test mode the remote URL is passed as null.
			BucketSupport.BucketInfo bucketInfo = bucketSupport.create(bucketName, dataspaceId, authInfo, ownerZUID, configurationService.getServiceName(), testMode ? null : stratusClient.getStratusUrl());

			switch (bucketInfo.code) {
				case 200:

					ZOSBucket bucket = new ZOSBucket();
					bucket.setBucketId(bucketInfo.bucketId);
					bucket.setGuid(bucketInfo.guid);
					bucket.setName(bucketName);
					bucket.setOwner(ownerZUID);
					bucket.setDataspaceId(dataspaceId);
					bucket.setVersioned(versioned);
					bucket.setDefaultEncryptionEnabled(encryptObjectByDefault);
					bucket.setCreatedAt(Temporals.currentTimestamp());
					bucket.setMaxPartitions(maxPartition);
					bucket.setActivePartitions(currentPartition);
					// Local persistence happens only after the remote server has created the
					// bucket. A local failure is undone on the remote side instead of leaving a
					// remote bucket with no local record.
					try {
						bucketService.addLocally(bucket);
						ComponentRegistry.resolve(ZOSBucketPartitionHandler.class).addNewBucketPartitions(bucket, bucketService);
						break;
					} catch (StratusException e) {
						// local persistence failed: roll back the bucket on the remote server
						LOG.info(() -> String.format("Failed to create bucket in local :: %s", e.getMessage()));
						// If this remote call throws instead of returning a status, the outer
						// generic catch reports the whole create as BUCKET_CREATION_ERROR.
						int statusCode = deleteBucketFromRemoteServer(bucket.getName());
						if (isSuccessStatus(statusCode)) {
							LOG.info(() -> String.format("Bucket successfully deleted from remote server :  %s", bucket.getName()));
							break;
						} else {
							LOG.info(() -> String.format("Remote server sent an unexpected response during deletion::expecting 200 but received %d", statusCode));
							// A direct delete that fails falls back to a queued DELETE_BUCKET
							// task, so the remote bucket is still removed later.
							deleteBucketFromRemoteServerViaTaskSubmission(bucket);
							break;
						}
					}

                // 409 means the remote side holds the name even though the local lookup found
                // nothing.
                case 409:
					throw new ZOSException("Bucket name is not unique. Please try a different name.", ZOSException.ErrorCode.BUCKET_NAME_CONFLICT);
				default:
					LOG.severe(String.format("received unexpected response from server [%d] :: expecting 200 or 409", bucketInfo.code));
					throw new ZOSException("Remote server error", ZOSException.ErrorCode.REMOTE_SERVER_ERROR);
			}

		} catch (ZOSException e) {
			throw e;
		} catch (Exception e) { // Need to catch the global exception
			LOG.log(Level.SEVERE, "IOException", e);
			LOG.info("failed to connect to remote server " + e.getMessage());
			throw new ZOSException(e.getMessage(), ZOSException.ErrorCode.BUCKET_CREATION_ERROR);
		}
	}

	private int deleteBucketFromRemoteServer(String bucketName) throws Exception {
		// Uses the current session's auth info, not the AuthInfo captured when the create started.
		return bucketSupport.delete(bucketName, getCurrentSessionInfo(), configurationService.getServiceName(), stratusClient.getStratusUrl());
	}

	/**
	 * Queues a DELETE_BUCKET task keyed by bucket name through bucketService.remove. A failure to
	 * queue is reported as BUCKET_DELETION_UNSUCCESSFUL.
	 */
	private void deleteBucketFromRemoteServerViaTaskSubmission(ZOSBucket bucket) throws ZOSException {
		StratusClientTask clientTask = StratusClientTask.newBuilder().taskType(StratusClientTask.TaskType.DELETE_BUCKET).entityId(bucket.getName()).build();
		try {
			bucketService.remove(bucket, clientTask);
		} catch (StratusException stratusException) {
			throw new ZOSException("Failed to delete bucket via task", stratusException, ZOSException.ErrorCode.BUCKET_DELETION_UNSUCCESSFUL);
		}
	}

	/**
	 * Get Bucket Info
	 *
	 * @param bucketName bucket name
	 * @return ZOSBucket
	 * @throws ZOSException In case of exception
	 */
	public ZOSBucket headBucket(String bucketName) throws ZOSException {
		ZOSBucket bucket = validateAndFindBucket(bucketName);
		return bucket;
	}

	/**
	 * Retrieve a bucket's metrics
	 *
	 * @param getBucketMetricsParams containing bucketName, selectedEntities and keyPrefix
	 * @return metrics of the bucket's objects, containers, and elements
	 * @throws ZOSException In case of exception
	 */
	public BucketMetrics getBucketMetrics(GetBucketMetricsParams getBucketMetricsParams) throws ZOSException {
		ZOSBucket bucket = validateAndFindBucket(getBucketMetricsParams.getBucketName());

		BucketMetrics bucketMetrics;

		try {
			// Counts and size start at zero, so entities outside the selection report 0. For
			// example, OBJECTS gives containers 0 and elements 0.
			int objectsCount = 0;
			int elementsCount = 0;
			int containersCount = 0;

			long size = 0;

			switch (getBucketMetricsParams.getSelectedEntities()) {
				case ALL:
					elementsCount = bucketService.findCountOfAllElements(bucket);
					containersCount = bucketService.findCountOfAllContainers(bucket);
					objectsCount = bucketService.findCountOfAllObjects(bucket, getBucketMetricsParams.getKeyPrefix());

					// The key prefix narrows only the object count and size. Container size and
					// the element and container counts always cover the whole bucket.
					size = objectService.findSizeForAllObjects(bucket, getBucketMetricsParams.getKeyPrefix()) + bucketService.findSizeForAllContainers(bucket);
					break;

				case OBJECTS:
					objectsCount = bucketService.findCountOfAllObjects(bucket, getBucketMetricsParams.getKeyPrefix());
					size = objectService.findSizeForAllObjects(bucket, getBucketMetricsParams.getKeyPrefix());
					break;

				case CONTAINERS:
					elementsCount = bucketService.findCountOfAllElements(bucket);
					containersCount = bucketService.findCountOfAllContainers(bucket);
					size = bucketService.findSizeForAllContainers(bucket);
					break;

				// An unrecognised selection returns metrics that are all zero rather than an
				// error.
				default: break;
			}

			bucketMetrics = new BucketMetrics(objectsCount, containersCount, elementsCount, size);

		} catch (StratusException e) {
			throw new ZOSException("error occurred while retrieving data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}

		return bucketMetrics;
	}

	/**
	 * Delete a bucket
	 *
	 * @param bucketName bucket name
	 * @throws ZOSException In case of exception
	 *                      this method deletes the bucket only if it is empty
	 *                      there is no support for recursive delete
	 * @deprecated use {@link #deleteBucket(JSONObject)}
	 */
	@Deprecated
	public void deleteBucket(String bucketName) throws ZOSException {
		ZOSBucket bucket = validateAndFindBucket(bucketName);

		try {
			// A non-empty bucket is refused. This overload has no force option.
			if (bucketService.isEmpty(bucket, true)) {
				if (!commonSpaceReserved) {
					stratusClient.reserveCommonSchemaIfNotExists();
					commonSpaceReserved = true;
				}
				bucket.setDeletedAt(System.currentTimeMillis());
				deleteBucket(bucket);

			} else {
				throw new ZOSException(String.format("Unable to delete bucket <%s>. Bucket is not empty", bucketName), ZOSException.ErrorCode.BUCKET_NOT_EMPTY);
			}
		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while trying to persist data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
	}

	/**
	 * Delete a bucket
	 *
	 * @param bucketInfo JSON object containing bucket info:
	 *                   - bucketName (required): name of the bucket to delete
	 *                   - force (optional): mark all objects as deleted and then delete bucket
	 * @throws ZOSException In case of exception
	 *                      without force, this method deletes the bucket only if it is empty
	 */
	public void deleteBucket(JSONObject bucketInfo) throws ZOSException {
		String bucketName = bucketInfo.has("bucketName") ? bucketInfo.getString("bucketName") : "";
		ZOSBucket bucket = validateAndFindBucket(bucketName);

		try {
			// Without a force field, the bucket must be empty.
			boolean forceDelete = bucketInfo.has("force") ? bucketInfo.getBoolean("force") : false;
			if (forceDelete) {
				LOG.info(String.format("force delete has been set:::marking all objects in <%s> as deleted", bucketName));
				// Force skips the emptiness check and marks every object in the bucket as deleted
				// first.
				objectService.removeAllByBucket(bucket);
				LOG.info("successfully marked all objects as deleted");
			} else if (!bucketService.isEmpty(bucket, true)) {
				throw new ZOSException(String.format("Unable to delete bucket <%s>. Bucket is not empty", bucketName), ZOSException.ErrorCode.BUCKET_NOT_EMPTY);
			}

			// The common schema is reserved before the first deletion in this instance.
			if (!commonSpaceReserved) {
				stratusClient.reserveCommonSchemaIfNotExists();
				commonSpaceReserved = true;
			}
			// The deletion time is recorded in epoch milliseconds before the bucket is removed.
			bucket.setDeletedAt(System.currentTimeMillis());

			// In test mode the bucket is removed locally with no task attached. Otherwise the
			// bucket-level delete path is used.
			if (!testMode) {
				deleteBucket(bucket);
			} else {
				bucketService.remove(bucket, null);
			}

		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while trying to persist data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
	}

}
