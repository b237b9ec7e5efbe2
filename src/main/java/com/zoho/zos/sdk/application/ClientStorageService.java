/*
 * Gives callers one shared service for managing buckets and their CORS rules, objects, containers
 * and container elements. Each call checks and fills in defaults for its JSON or params input,
 * then hands the work to services resolved from ComponentRegistry and to DFS storage streams.
 * instance() builds the object lazily once; the constructor resolves the services, authenticates
 * the Stratus client and picks the remote bucket support from TEST_MODE. Most public methods first
 * resolve the bucket by name through validateAndFindBucket and map StratusException,
 * StorageException and IOException failures to ZOSException codes. Most writes hand back an object
 * or element whose output stream the caller fills, and reads hand back one with decryption keys
 * set and a decompressing wrapper over its stored content.
 */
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
import com.adventnet.dfs.ClientType;
import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.entity.object.MetadataTypeCasting;
import com.zoho.zos.commons.entity.object.ObjectInfo;
import com.zoho.zos.commons.entity.object.RangeRead;
import com.zoho.zos.commons.entity.object.RangeReadObject;
import com.zoho.zos.commons.entity.object.RangeReadingOutputStream;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.entity.object.zip.ZipExtractTaskEntity;
import com.zoho.zos.commons.service.StorageService;
import com.zoho.zos.commons.service.UIDService;
import com.zoho.zos.commons.service.impl.DfsStorageService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.application.request.UpdateBucketPartitionParams;
import com.zoho.zos.sdk.application.rest.DFSStorageType;
import com.zoho.zos.sdk.application.rest.StorageType;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import com.zoho.stratus.util.Streams;
import com.zoho.zos.commons.entity.PathInfo;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.commons.entity.object.GetObjectParams;
import com.zoho.zos.commons.entity.object.ReadZipEntry;
import com.zoho.zos.commons.entity.object.UserMetadataAction;
import com.zoho.zos.commons.storage.ZOSInputStream;
import com.zoho.zos.sdk.models.UpdateUserMetadataParams;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import com.google.common.collect.Lists;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.TTLOperationType;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.object.ListObjectsParams;
import com.zoho.zos.commons.entity.object.ListObjectsSummary;
import com.zoho.zos.commons.entity.object.ProcessTTLParams;
import com.zoho.zos.commons.entity.object.PurgeObjects;
import com.zoho.zos.commons.entity.object.RemoveObjectParams;
import com.zoho.zos.commons.exceptions.CipherException;
import com.zoho.zos.commons.service.PurgeContainerOperation;
import com.zoho.zos.commons.service.PurgeElementOperation;
import com.zoho.zos.commons.util.Ciphers;
import com.zoho.zos.sdk.application.request.PurgeElementParams;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import com.zoho.zos.commons.entity.container.ContainerMetrics;
import com.zoho.zos.commons.entity.container.GetContainerMetricsParams;
import com.zoho.zos.commons.entity.element.UpdateElementTTLParams;
import com.zoho.zos.commons.entity.object.VersionSummary;
import com.zoho.zos.commons.entity.object.ZOSObjectSummary;
import com.zoho.zos.commons.service.ContainerElementTxnWrapper;
import static com.zoho.stratus.util.Strings.anyNullOrEmpty;
import static com.zoho.stratus.util.Strings.isNullOrEmpty;
import static com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode.BUCKET_NOT_VERSIONED;
import static com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode.CONTAINER_ALREADY_EXISTS;
import static com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode.CONTAINER_NOT_FOUND;
import static com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode.INVALID_CONTAINER_NAME;
import static com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode.INVALID_PARAMS;
import static com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode.PERSISTENCE_ERROR;
import static com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode.SDK_INTERNAL_ERROR;
import static java.lang.String.format;
import com.zoho.zos.commons.entity.element.ElementOperation;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.service.impl.DfsService;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.stratus.bridge.SignatureException;
import com.zoho.stratus.bridge.SignatureUtils;
import com.zoho.stratus.bridge.SignerV1;
import com.zoho.stratus.bridge.SignerV2;
import com.zoho.zos.commons.entity.container.GetAllElementsContentParams;
import com.zoho.zos.commons.entity.element.CombineAllElementsParams;
import com.zoho.zos.commons.entity.element.GetElementParams;
import com.zoho.zos.commons.entity.element.ZipElements;
import com.zoho.zos.commons.entity.element.ZipElementsPayload;
import com.zoho.zos.commons.entity.object.ZipMultipleObjects;
import com.zoho.zos.commons.entity.object.ZipMultipleObjectsSummary;
import com.zoho.zos.commons.entity.object.ZipObjects;
import com.zoho.zos.commons.entity.object.ZipObjectsPayload;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.preview.PreviewEngineService;
import java.io.SequenceInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;
import java.util.zip.InflaterInputStream;
import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.zos.commons.entity.object.ZOSObjectKeyNameValidator;
import com.zoho.zos.sdk.application.request.MoveElementParams;
import java.util.Iterator;
import java.util.function.Function;


/**
 * Process-wide singleton for bucket and CORS operations. Remote calls go through the bucket
 * support chosen by TEST_MODE, and local records go through the resolved services.
 * <p>
 * Facade over the bucket, object and zip services. It converts StratusException into ZOSException
 * with an error code.
 * <p>
 * Application-facing service for working with buckets, containers and elements in object storage.
 */
public class ClientStorageService {

	private static final Logger LOG = Logger.getLogger(ClientStorageService.class.getName());

	/**
	 * Configuration key read once in the constructor. Only the value "true", in any letter case,
	 * turns test mode on; any other value or a missing setting leaves it off.
	 */
	private static final String TEST_MODE = "TEST_MODE";
	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
	private static final String DEFAULT_CONTENT_LANGUAGE = "en-US";
	/**
	 * Length recorded for objects and elements when the request has no contentLength.
	 * combineAllElements also uses it to clear an overwritten object's old length before the
	 * joined content is written.
	 */
	private static final long DEFAULT_CONTENT_LENGTH = 0L;
	/**
	 * Replica count stored on objects and elements when the request has no replicationCount.
	 */
	private static final int DEFAULT_REPLICATION_COUNT = 3;
	/**
	 * Lowest TTL, in seconds, accepted wherever a ttl is given for objects, containers or
	 * elements. Exactly 60 passes the checks, since they test ttl < 60, while 59 fails with
	 * INVALID_TTL_VALUE.
	 */
	private static final long MIN_TTL_SECONDS = 60L;
	/**
	 * Cap on the page size in listObjects and on the key list in listObjectsByKeys. A request for
	 * 1001 keys fails with INVALID_PARAMS, while 1000 passes.
	 */
	private static final long MAX_LIST_OBJECTS = 1000L;
	/**
	 * Most entries restoreObjectsFromTrash accepts in one call; a list of 501 is refused before
	 * the bucket is even looked up.
	 */
	private static final long MAX_RESTORE_OBJECTS = 500L;
	private static final String UNKNOWN_UPLOADED_BY_VALUE = "NA";
	private static final String TOP = "Top";
	private static final String CACHE_KEY_PREFIX_OBJECT ="%s-*";
	private static final String CACHE_KEY_PREFIX_CONTAINER_ELEMENT = "%s/*";

	/**
	 * Volatile so that a thread taking the unlocked fast path in instance() sees a fully built
	 * service once another thread has published it inside the lock.
	 */
	private static volatile ClientStorageService clientStorageService = null;

	/**
	 * Set once in the constructor and shared by every call on the single instance; each service
	 * comes from ComponentRegistry, and the Stratus client comes from its own singleton.
	 */
	private final StratusClient stratusClient;
	private final ConfigurationService configurationService;
	private final BucketService bucketService;
	private final ObjectService objectService;
	private final ObjectRemovalService objectRemovalService;
	private final ContainerService containerService;
	private final ElementService elementService;
	private final ZipService zipService;
	/**
	 * Chosen once in the constructor: the development support in test mode, the default one
	 * otherwise. Every remote bucket create and delete and every CORS call in this class goes
	 * through it.
	 */
	private final BucketSupport bucketSupport;

	/**
	 * Shared Jackson mapper used by minify to reparse and rewrite JSON payloads before they are
	 * signed.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	/**
	 * Also decides whether createBucketInternal sends the Stratus URL to the remote create and
	 * whether deleteBucket(JSONObject) contacts the remote server at all.
	 */
	private final boolean testMode;

	/**
	 * Becomes true after the first reserveCommonSchemaIfNotExists call in a bucket delete returns,
	 * so later deletes on this instance skip that call. If the call throws, the flag stays false
	 * and the next delete tries again.
	 */
	private boolean commonSpaceReserved;

	/**
	 * The services are resolved before doAuthenticateStratusClient, which needs the configuration
	 * service, and TEST_MODE is read from that same service before the bucket support is chosen.
	 * If resolving or authenticating throws, instance() never assigns the field, so the next
	 * instance() call starts over.
	 */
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

		// Calling equalsIgnoreCase on the literal keeps a missing setting from throwing: a null
		// from getConfig simply yields false, so production bucket support is used.
		testMode = "true".equalsIgnoreCase(configurationService.getConfig(TEST_MODE));
		bucketSupport = testMode ? new DevelopmentBucketSupport() : new DefaultBucketSupport();
	}

	/**
	 * Double-checked locking. The first null test keeps the common path free of locking, and the
	 * second test inside the class lock stops two threads that both saw null from each building a
	 * service.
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
		// A missing bucketName becomes an empty string, so absence and an empty value both fail
		// with INVALID_PARAMS before any other field is read.
		String bucketName = bucketInfo.has("bucketName") ? bucketInfo.getString("bucketName") : "";
		if (Strings.isNullOrEmpty(bucketName)) {
			throw new ZOSException("Bucket name is required", ZOSException.ErrorCode.INVALID_PARAMS);
		}

		// The owner falls back to the logged-in user's ZUID. A request with no owner field and no
		// current user is refused, because nothing else could stand in for the owner.
		Long owner = bucketInfo.has("owner") ? bucketInfo.getLong("owner") : null;
		if (owner == null) {
			if (AuthManager.getInstance().getCurrentUser() == null) {
				throw new ZOSException("'owner' property is mandatory for unauthenticated sessions", ZOSException.ErrorCode.INVALID_PARAMS);
			}

			owner = AuthManager.getInstance().getCurrentUser().getZUID();
		}

		String dataspaceId;
		// An explicit dataspaceId wins. Otherwise the current service org's id is used, and a call
		// made with no service org must supply the field or it fails with INVALID_PARAMS.
		if (bucketInfo.has("dataspaceId")) {
			dataspaceId = bucketInfo.getString("dataspaceId");
		} else {
			dataspaceId = getCurrentDataspaceId().orElseThrow(() ->
					new ZOSException("unauthenticated session :: 'dataspaceId' field required in bucketInfo", ZOSException.ErrorCode.INVALID_PARAMS));
		}

		// Catches an explicitly empty dataspaceId and an empty id returned for the current org,
		// which the Optional above does not screen out.
		if (Strings.isNullOrEmpty(dataspaceId)) {
			throw new ZOSException("'dataspaceId' field in bucketInfo is null or empty", ZOSException.ErrorCode.INVALID_PARAMS);
		}

		// Defaults to one writable partition. The value is narrowed to int only for the range
		// check; the full long is what createBucketInternal stores on the bucket.
		long maxPartition = bucketInfo.optLong("maxPartitions", 1);
		validateMaxPartition((int) maxPartition);

		// versioned is off unless the field is present and true, while defaultEncryption below is
		// on unless the field is present and false.
		boolean versioned = bucketInfo.has("versioned") && bucketInfo.getBoolean("versioned");

		boolean defaultEncryption = bucketInfo.optBoolean("defaultEncryption", true);

		// Token info exists only inside a user session, so this is null for system calls and is
		// passed on as null to the remote create.
		AuthInfo authInfo = getCurrentSessionInfo();

		try {
			// The name validator reports a bad name with IllegalArgumentException, which the catch
			// below maps to INVALID_BUCKET_NAME. It runs before createBucketInternal, so a bad
			// name never reaches the duplicate check or the remote server.
			ZOSBucketNameValidationHandler.validate(bucketName, true);

			// A brand-new bucket starts with an empty list of active partitions, whereas
			// restoresBucketFromTrash passes the trashed bucket's own list to the same method.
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
		// The bucket must exist locally before any remote CORS call is made. A missing bucket
		// fails here with BUCKET_NOT_FOUND, and no request leaves this process.
		validateAndFindBucket(createBucketCorsParams.getBucketName());

		try {
			// The support returns an HTTP-style status. Only exactly 200 is treated as success, so
			// another 2xx such as 204 still ends in ADD_CORS_ERROR.
			int response = bucketSupport.putBucketCors(createBucketCorsParams);

			if (response != 200) {
				throw new ZOSException("Failed to add bucket cors ", ZOSException.ErrorCode.ADD_CORS_ERROR);
			}

			LOG.info(String.format("Cors added to bucket %s", createBucketCorsParams.getBucketName()));

		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while trying to persist data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		} catch (Exception e) { // Need to catch the global exception
			// Other failures, such as I/O errors from the remote call, are logged with their stack
			// trace and rethrown with ADD_CORS_ERROR. The rethrown exception keeps the original
			// message but not the cause.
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
		// Same flow as putBucketCors: check that the bucket exists locally, make one remote call,
		// and accept only status 200.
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
			// Non-persistence failures carry UPDATE_CORS_ERROR and the original message, again
			// without the cause attached.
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
		// Same flow again: a local existence check first, then a single remote delete whose status
		// must be exactly 200.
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
		// Returns the Optional from the bucket support unchanged, so a bucket without CORS rules
		// yields an empty Optional rather than an error.
		validateAndFindBucket(getBucketCorsParams.getBucketName());

		try {
			return bucketSupport.getBucketCors(getBucketCorsParams);
		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while trying to persist data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		} catch (Exception e) { // Need to catch the global exception
			// A failed remote read is reported as GET_CORS_ERROR, while a StratusException from
			// the support becomes PERSISTENCE_ERROR.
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

		// Dataspace-wide CORS has no local bucket to check, so the request goes straight to the
		// bucket support, keyed by the dataspace id inside the params.
		try {

			int response = bucketSupport.putCommonCors(putCommonCorsParams);

			if (response != 200) {
				throw new ZOSException("Failed to add dataspace cors ", ZOSException.ErrorCode.ADD_COMMON_CORS_ERROR);
			}

			// The Supplier form of LOG.info builds the message string only when INFO logging is
			// enabled for this logger.
			LOG.info(() -> String.format("Cors added to dataspace %s", putCommonCorsParams.getDataspaceId()));

		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while trying to persist data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		} catch (Exception e) { // Need to catch the global exception
			// Unlike the bucket-level CORS methods, this handler writes only the message at INFO,
			// with no stack trace, before rethrowing with ADD_COMMON_CORS_ERROR.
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

		// Same shape as putCommonCors: one remote call, status 200 required,
		// UPDATE_COMMON_CORS_ERROR for any other failure.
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
			// Same shape again for the delete: exactly 200 is success, and any other status or
			// failure becomes DELETE_COMMON_CORS_ERROR.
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
			 // Passes the support's Optional straight back, so an absent dataspace configuration
			 // is an empty Optional rather than an error.
			 return bucketSupport.getCommonCors(getCommonCorsParams);
		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while trying to fetch data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		} catch (Exception e) { // Need to catch the global exception
			LOG.info(() -> "Remote Server Exception " + e.getMessage());
			throw new ZOSException(e.getMessage(), ZOSException.ErrorCode.GET_COMMON_CORS_ERROR);
		}

	}

	/**
	 * Creates the bucket remotely first, then records it locally, and undoes the remote create if
	 * the local save fails. Both the public create and the trash restore go through here.
	 */
	private void createBucketInternal(String bucketName, Long ownerZUID, String dataspaceId, boolean versioned,
									  boolean encryptObjectByDefault, long maxPartition, List<Integer> currentPartition,
									  AuthInfo authInfo) throws ZOSException {
		try {
			// The local name check runs first, so a clash already known here costs no remote call.
			// The remote server can still answer 409 for a name it holds, which the switch below
			// handles.
			ZOSBucket existingBucket = bucketService.lookupByName(bucketName);

			if (existingBucket != null) {
				throw new ZOSException("Bucket name is not unique. Please try a different name.", ZOSException.ErrorCode.BUCKET_NAME_CONFLICT);
			}
		} catch (StratusException e) {
			throw new ZOSException(e, ZOSException.ErrorCode.INTERNAL_DB_ERROR);
		}

		try {
			// Sends the name, dataspace, session info, owner, service name and, outside test mode,
			// the Stratus URL. The reply carries a status code plus the remote bucketId and guid
			// used to build the local record.
			BucketSupport.BucketInfo bucketInfo = bucketSupport.create(bucketName, dataspaceId, authInfo, ownerZUID, configurationService.getServiceName(), testMode ? null : stratusClient.getStratusUrl());

			// 200 saves the bucket locally, and 409 maps to BUCKET_NAME_CONFLICT. Any other code,
			// 201 included, is logged and reported as REMOTE_SERVER_ERROR.
			switch (bucketInfo.code) {
				case 200:

					// The local record takes its bucketId and guid from the remote reply and every
					// other field from the request. createdAt is the current timestamp.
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
					try {
						// The bucket row is saved before its partitions are added, since the
						// partition handler is given the bucket together with the bucket service.
						bucketService.addLocally(bucket);
						ComponentRegistry.resolve(ZOSBucketPartitionHandler.class).addNewBucketPartitions(bucket, bucketService);
						// break leaves the switch only when both local steps succeed. A failure
						// jumps to the catch below, which always throws, so control never runs on
						// into the 409 case.
						break;
					} catch (StratusException e) {
						// local persistence failed: roll back the bucket on the remote server
						LOG.info(() -> String.format("Failed to create bucket in local :: %s", e.getMessage()));
						// The rollback tries a direct remote delete first, and a non-2xx status
						// falls back to recording a DELETE_BUCKET task. If the direct delete
						// throws, both the fallback and the PERSISTENCE_ERROR below are skipped,
						// and the outer handler reports BUCKET_CREATION_ERROR.
						int statusCode = deleteBucketFromRemoteServer(bucket.getName());
						if (isSuccessStatus(statusCode)) {
							LOG.info(() -> String.format("Bucket successfully deleted from remote server :  %s", bucket.getName()));
						} else {
							LOG.info(() -> String.format("Remote server sent an unexpected response during deletion::expecting 200 but received %d", statusCode));
							deleteBucketFromRemoteServerViaTaskSubmission(bucket);
						}
						throw new ZOSException("Exception occurred while trying to persist data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
					}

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

	/**
	 * Uses the current session info and the Stratus URL, whatever the test mode, and returns the
	 * support's status code. Errors come out as plain Exception for each caller to map in its own
	 * way.
	 */
	private int deleteBucketFromRemoteServer(String bucketName) throws Exception {
		return bucketSupport.delete(bucketName, getCurrentSessionInfo(), configurationService.getServiceName(), stratusClient.getStratusUrl());
	}

	/**
	 * Records a DELETE_BUCKET task keyed by the bucket name through bucketService.remove.
	 * createBucketInternal uses it when the direct remote delete did not return a 2xx status.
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
		// Only a lookup: it returns the local bucket record or fails with INVALID_PARAMS for an
		// empty name and BUCKET_NOT_FOUND for an unknown one.
		return validateAndFindBucket(bucketName);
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
			int objectsCount = 0;
			int elementsCount = 0;
			int containersCount = 0;

			long size = 0;

			// ALL fills every count and adds object size to container size, for example 1000
			// object bytes plus 500 container bytes gives 1500. OBJECTS and CONTAINERS fill only
			// their own fields and leave the rest at zero. The key prefix narrows only the object
			// figures, and any other selection returns all zeros.
			switch (getBucketMetricsParams.getSelectedEntities()) {
				case ALL:
					elementsCount = bucketService.findCountOfAllElements(bucket);
					containersCount = bucketService.findCountOfAllContainers(bucket);
					objectsCount = bucketService.findCountOfAllObjects(bucket, getBucketMetricsParams.getKeyPrefix());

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
		// Requires the bucket to be empty as judged by isEmpty(bucket, true). Unlike
		// deleteBucket(JSONObject), it takes the local-then-remote delete path whether or not test
		// mode is on.
		ZOSBucket bucket = validateAndFindBucket(bucketName);

		try {
			if (bucketService.isEmpty(bucket, true)) {
				// Reserves the common schema once per service instance before the first delete.
				// The flag is set only after the call returns, so a failure leaves it false for
				// the next delete to retry.
				if (!commonSpaceReserved) {
					stratusClient.reserveCommonSchemaIfNotExists();
					commonSpaceReserved = true;
				}
				// deletedAt is stamped on the in-memory record before the removal, so
				// bucketService.remove receives a bucket that already carries its deletion time.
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
		// A missing bucketName becomes an empty string, which validateAndFindBucket refuses with
		// INVALID_PARAMS before any flag is read.
		String bucketName = bucketInfo.has("bucketName") ? bucketInfo.getString("bucketName") : "";
		ZOSBucket bucket = validateAndFindBucket(bucketName);

		try {
			// force skips the emptiness check and first marks every object in the bucket as
			// deleted. Without force, a bucket that isEmpty reports as non-empty is refused with
			// BUCKET_NOT_EMPTY and nothing changes.
			boolean forceDelete = bucketInfo.has("force") ? bucketInfo.getBoolean("force") : false;
			if (forceDelete) {
				LOG.info(String.format("force delete has been set:::marking all objects in <%s> as deleted", bucketName));
				objectService.removeAllByBucket(bucket);
				LOG.info("successfully marked all objects as deleted");
			} else if (!bucketService.isEmpty(bucket, true)) {
				throw new ZOSException(String.format("Unable to delete bucket <%s>. Bucket is not empty", bucketName), ZOSException.ErrorCode.BUCKET_NOT_EMPTY);
			}

			if (!commonSpaceReserved) {
				stratusClient.reserveCommonSchemaIfNotExists();
				commonSpaceReserved = true;
			}
			bucket.setDeletedAt(System.currentTimeMillis());

			// Test mode removes only the local record, with no task and no remote call. Otherwise
			// the private deleteBucket removes the bucket locally and then remotely.
			if (!testMode) {
				deleteBucket(bucket);
			} else {
				bucketService.remove(bucket, null);
			}

		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while trying to persist data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
	}





    /* Delete the given bucket if it is empty */
    public void deleteBucketInstantly(String bucketName) throws ZOSException {
        // The remote server is deleted from first, and the local bucket is removed only if that
        // call returns a success status. On any other status this method throws
        // BUCKET_DELETION_UNSUCCESSFUL, leaving the bucket in place.
        ZOSBucket zosBucket = validateAndFindBucket(bucketName);
        try {
            boolean deletedFromRemote = false;
            // Emptiness is checked before the remote server is contacted, so a non-empty bucket is
            // refused with nothing changed anywhere.
            if (bucketService.isEmpty(zosBucket, true)) {
                int statusCode = 0;
                try {
                    // Any exception from the remote delete call becomes PERSISTENCE_ERROR, with
                    // the bucket name in the message and the original exception as cause.
                    statusCode = this.deleteBucketFromRemoteServer(zosBucket.getName());
                } catch (Exception e) {
                    throw new ZOSException(String.format("Exception occurred while deleting the bucket : %s", bucketName), e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
                }
                if (isSuccessStatus(statusCode)) {
                    LOG.info("bucket successfully deleted from remote server");
                    deletedFromRemote = true;
                } else {
                    LOG.info("remote server sent an unexpected response::expecting 200 but received " + statusCode);
                    throw new ZOSException(String.format("Unable to delete bucket <%s> from remote server", bucketName), ZOSException.ErrorCode.BUCKET_DELETION_UNSUCCESSFUL);
                }
                if (deletedFromRemote) {
                    // The local bucket row is deleted by id, and the cached entry for the name is
                    // evicted, so later name lookups are not served the deleted bucket from cache.
                    bucketService.deleteBucketInstantly(zosBucket.getId());
                    bucketService.evictBucketCache(bucketName);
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
        // Remote errors are captured as a message rather than thrown, because the local removal
        // has already happened and the recorded task still describes the pending remote delete.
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
            // A failure to drop the task is only logged, since by then the bucket is gone both
            // locally and remotely.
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
     * Rebuilds a trashed bucket on the remote server with its stored owner, dataspace, versioning,
     * encryption and partition settings, then restores the local record. The remote create runs
     * first, so if it fails the trash entry is left as it was.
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
            // Reached only after createBucketInternal returned, since that method throws on every
            // failure path.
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
        // Returns true on success; every failure is raised as an exception, never reported as
        // false.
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
        // Same contract as enableVersioningInBucket: true on success, ZOSException with
        // PERSISTENCE_ERROR on a failed write.
        ZOSBucket zosBucket = validateAndFindBucket(bucketName);
        try {
            bucketService.enableEncryptionFor(zosBucket);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while persisting data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
        return true;
    }

    /**
     * A requested count equal to the stored one returns without any write. Otherwise the new count
     * is set on the in-memory bucket, and the partition handler revises the partitions from it.
     */
    public void updateBucketPartitionCount(UpdateBucketPartitionParams updateBucketPartitionParams) throws ZOSException {
        ZOSBucket zosBucket = validateAndFindBucket(updateBucketPartitionParams.getBucketName());

        final int maxPartition = updateBucketPartitionParams.getMaxPartition();
        // The range is validated before the comparison, so 0 fails with INVALID_PARAMS even if
        // nothing would change.
        validateMaxPartition(maxPartition);
        // The stored long is narrowed to int so it can be compared with the requested int count.
        final int currentMaxPartition = (int) zosBucket.getMaxPartitions();
        if (maxPartition == currentMaxPartition) {
            return;
        }
        try {
            zosBucket.setMaxPartitions(maxPartition);
            ComponentRegistry.resolve(ZOSBucketPartitionHandler.class).reviseBucketPartition(zosBucket, bucketService);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while updating bucket partition count", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    /**
     * Accepted range is 1 through CoreUtil.MAX_ALLOWED_BUCKET_PARTITION inclusive. Both ends are
     * checked separately, so the error message says which bound was broken.
     */
    private void validateMaxPartition(int maxPartition) throws ZOSException {
        if (maxPartition < 1) {
            throw new ZOSException("Max Partition cannot be less than 1", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        if (maxPartition > CoreUtil.MAX_ALLOWED_BUCKET_PARTITION) {
            throw new ZOSException(String.format("Max Partition cannot be more than %s", CoreUtil.MAX_ALLOWED_BUCKET_PARTITION), ZOSException.ErrorCode.INVALID_PARAMS);
        }
    }

    public void removeObjects(String bucketName, List<ObjectInfo> objectInfos) throws ZOSException {
        // The list is checked before the bucket lookup, so an empty or null list fails with
        // INVALID_PARAMS even when the bucket name is unknown.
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
     * Confirms that the zip object exists and can be opened, then submits an extract task
     * describing how its entries should be stored. compress, inheritTTL and replicate-userMetadata
     * default to true and are off only when present and false.
     */
    public void extractZipObject(JSONObject objectInfo) throws ZOSException {
        String bucketName = objectInfo.getString("bucketName");
        String key = objectInfo.getString("key");
        boolean compress = !objectInfo.has("compress") || objectInfo.getBoolean("compress");
        boolean inheritTtl = !objectInfo.has("inheritTTL") || objectInfo.getBoolean("inheritTTL");
        boolean replicateMetadata = !objectInfo.has("replicate-userMetadata") || objectInfo.getBoolean("replicate-userMetadata");
        // The uploader falls back to the session user's zuid, or "NA" when no user session is
        // involved. createObject, createContainer, addElement and combineAllElements apply the
        // same rule.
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

        // getObject reads bucket, key, version, retrieveMeta and any decryption fields from this
        // same objectInfo. An unknown key or a missing customer key therefore fails here, before
        // any task is submitted.
        ZOSObject zosObject = getObject(objectInfo);
        // Only the object's key is needed after this point, so the content stream that getObject
        // opened is closed at once. A failure to close is only logged as a warning.
        if (zosObject.getObjectContent() != null) {
            try {
                zosObject.getObjectContent().close();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "unable to close object content stream", e);
            }
        }
        ZipExtractTaskEntity.Builder zipExtractTaskEntityBuilder = ZipExtractTaskEntity.builder().bucketName(zosBucket.getName())
                .key(zosObject.getKey())
                .compressObjects(compress)
                .uploadedBy(uploadedBy)
                .replicateMetadata(replicateMetadata)
                .prefix(prefix)
                .inheritTTL(inheritTtl);
        // A positive enterpriseClientType picks a DFS storage type for the task. Zero, a negative
        // value or a missing field leaves the builder's default storage type.
        int enterpriseClientType = objectInfo.has("enterpriseClientType") ? objectInfo.getInt("enterpriseClientType") : -1;
        if (enterpriseClientType > 0) {
            StorageType storageType = DFSStorageType.builder().withClientType(ClientType.getClientType(enterpriseClientType)).build();
            zipExtractTaskEntityBuilder.storageType(storageType);
        }
        zipService.submitZipExtractTask(zosBucket, zipExtractTaskEntityBuilder.build());
    }

    /**
     * Streams bytes startRange through endRange of one object into outputStream, picking one of
     * three read paths by how the object is stored. Any exception inside the try, including the
     * KEY_NOT_FOUND raised there, leaves as new ZOSException(e).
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
            // When checkIfValidRange returns false, the method returns without writing anything
            // and without raising an error.
            if (rangeRead.checkIfValidRange(startRange, endRange, length)) {
                // a negative start reads that many bytes from the end of the object
                if (startRange < 0) {
                    // Example: for length 1000 and startRange -100, startRange becomes 900 and
                    // endRange 999, the last 100 bytes. Any endRange passed in is replaced.
                    startRange = length + startRange;
                    endRange = length - 1L;
                }
                long offset = 0;
                // Plain objects are read directly by range. Encrypted but uncompressed objects
                // other than SSE_C are decrypted starting at startRange. Anything compressed, or
                // SSE_C, is fetched from the start with offset 0 and decompressed before the range
                // is cut out.
                if (!zosObject.isEncrypted() && !zosObject.isCompressed()) {
                    rangeRead.rangeReadForNonEncryptedNonCompressedObjects(zosObject, outputStream, startRange, endRange);
                } else if (zosObject.isEncrypted() && !zosObject.isCompressed() && zosObject.getEncryptionType() != EncryptionType.SSE_C) {
                    // The decryption id is set on the object from the bucket and the request
                    // before the decrypting stream is opened, because that stream is built from
                    // the object.
                    rangeRead.setEncryptionIdForObject(zosBucket, zosObject, rangeReadObject);
                    offset = startRange;
                    InputStream in = rangeRead.decryptFileForRangeRead(zosObject, offset);
                    RangeReadingOutputStream rangeReadingOutputStream = new RangeReadingOutputStream(outputStream, in, startRange, endRange, offset, false);
                    rangeReadingOutputStream.writeContentStream();
                } else {
                    if (zosObject.isEncrypted()) {
                        rangeRead.setEncryptionIdForObject(zosBucket, zosObject, rangeReadObject);
                    }
                    // Uses the configured EAR refresh token for the fetch, as every other read
                    // path in this class does.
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
        // Resolves the bucket by name and delegates. The caller writes the data into the returned
        // stream and then closes it, as combineAllElements does with its own stream.
        String bucketName = objectInfo.getString("bucketName");
        ZOSBucket zosBucket = validateAndFindBucket(bucketName);
        return putObject(zosBucket, objectInfo, userMeta);
    }

    public ZOSOutputStream putObject(ZOSBucket zosBucket, JSONObject objectInfo, JSONObject userMeta) throws ZOSException {
        // userMeta is converted to a string and stored on objectInfo, so the caller's JSONObject
        // gains a userMetadata entry that createObject then reads.
        if (userMeta != null) {
            String metaAsString = MetadataTypeCasting.jsonObjectToString(userMeta);
            objectInfo.put("userMetadata", metaAsString);
        }
        ZOSObject zosObject = this.createObject(zosBucket, objectInfo, true);
        return zosObject.getObjectData();
    }


    /* Create an object in the named bucket with a stream open for writing its data */
    public ZOSObject createObject(JSONObject object) throws ZOSException {
        // Always opens the write stream; the three-argument form with false returns only the
        // prepared record.
        String bucketName = object.getString("bucketName");
        ZOSBucket zosBucket = validateAndFindBucket(bucketName);
        return createObject(zosBucket, object, true);
    }

    /**
     * Prepares an object record for a key and, when includeStreamToWrite is true, opens the
     * storage stream that will receive its content. In an unversioned bucket an existing key is
     * reused only with overwrite true. A versioned bucket always gets a new record with a fresh
     * version id.
     */
    public ZOSObject createObject(ZOSBucket zosBucket, JSONObject object, boolean includeStreamToWrite) throws ZOSException {
        // org.json's getString throws JSONException for a missing key, so the emptiness check
        // below only catches an empty string.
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
            // Versioned buckets skip the clash check entirely, since each write there becomes a
            // new version of the key.
            if (!zosBucket.isVersioned()) {
                ZOSObject findObject = objectService.find(zosBucket, key, null);
                if (findObject != null) {
                    // Overwriting keeps the existing record, with its id and partition, and stamps
                    // updatedAt. Its TTL is set to 0 unless a ttl field below sets a new one.
                    if (overwrite) {
                        zosObject = findObject;
                        zosObject.setOverwrite(true);
                        zosObject.setUpdatedAt(System.currentTimeMillis());
                        zosObject.setTtl(0);
                    } else {
                        throw new ZOSException("Key already exists in bucket", ZOSException.ErrorCode.KEY_CONFLICT);
                    }
                }
            }
            boolean overwriteUserMeta = object.has("overwriteUserMeta") && object.getBoolean("overwriteUserMeta");
            // Key characters are checked only for a new record; an overwritten record already
            // holds an accepted key.
            if (zosObject == null) {
                if (!objectService.isValidKeyName(key)) {
                    throw new ZOSException("Key name contains one or more invalid characters", ZOSException.ErrorCode.INVALID_KEY);
                }
                zosObject = new ZOSObject();
                // A null id from the sequence means no row can be created, so the call stops with
                // SDK_INTERNAL_ERROR before any storage work.
                Long id = objectService.generateId();
                if (id == null) {
                    throw new ZOSException("Unable to generate sequence Id", ZOSException.ErrorCode.SDK_INTERNAL_ERROR);
                }
                zosObject.setId(id);
                zosObject.setCreatedAt(Temporals.currentTimestamp());
                zosObject.setUploadedAt(System.currentTimeMillis());
                zosObject.setResourceId(UIDService.monotonicID());
                // Owner is the numeric form of uploadedBy; a non-numeric value such as "NA" stores
                // owner 0.
                zosObject.setOwner(parseLong(uploadedBy).orElse(0L));
                zosObject.setUploadedBy(uploadedBy);
                // Each new object is placed in one partition that the bucket picks at random from
                // its partitions.
                zosObject.setPartitionId(zosBucket.getRandomPartitionID());
            }
            // Keys of up to 255 characters pass and 256 or more fail with INVALID_KEY. This check
            // also covers overwrites and runs after the id has been generated.
            if (key.length() > 255) {
                throw new ZOSException("Key name should contain less than 255 characters", ZOSException.ErrorCode.INVALID_KEY);
            }
            zosObject.setBucket(zosBucket);
            zosObject.setKey(key);

            if (zosBucket.isVersioned()) {
                // A lower-cased monotonic id, so each write to a versioned bucket gets its own
                // version id.
                zosObject.setVersion(UIDService.monotonicID().toLowerCase());
            }

            // Compression defaults to on with GZIP; compress false stores the data as is, with
            // type NONE.
            boolean isCompressible = object.has("compress") ? object.getBoolean("compress") : true;
            zosObject.setCompressed(isCompressible);
            if(isCompressible) zosObject.setCompressionType(CompressionType.GZIP);
            else zosObject.setCompressionType(CompressionType.NONE);

            int replicationCount = object.has("replicationCount") ? object.getInt("replicationCount") : DEFAULT_REPLICATION_COUNT;
            // The count is narrowed to short, so values outside -32768..32767 wrap; for example
            // 70000 would be stored as 4464.
            zosObject.setReplicationCount((short) replicationCount);

            // drwrite defaults to true when absent.
            boolean remoteWrite = object.has("drwrite") ? object.getBoolean("drwrite") : true;
            zosObject.setRemoteWrite(remoteWrite);

            // optBoolean yields false when disableCache is absent, so caching stays on by default.
            boolean disableCache = object.optBoolean("disableCache");
            zosObject.setDisableCache(disableCache);

            String contentType = object.has("contentType") ? object.getString("contentType") : "application/octet-stream";
            zosObject.setContentType(contentType);

            long contentLength = object.has("contentLength") ? object.getLong("contentLength") : DEFAULT_CONTENT_LENGTH;
            zosObject.setContentLength(contentLength);

            String contentLanguage = object.has("contentLanguage") ? object.getString("contentLanguage") : "en-US";
            zosObject.setContentLanguage(contentLanguage);
            // ttl is given in seconds and stored as the epoch second at which the object may be deleted
            long ttl = object.has("ttl") ? object.getInt("ttl") : -1L;
            // An absent ttl is -1 and sets nothing. Values 0 through 59 fail with
            // INVALID_TTL_VALUE.
            if (ttl > -1) {
                if (ttl < MIN_TTL_SECONDS) {
                    throw new ZOSException(String.format("ttl value should be greater than %d ", MIN_TTL_SECONDS), ZOSException.ErrorCode.INVALID_TTL_VALUE);
                }
                // Example: at epoch second 1000, ttl 3600 stores 4600. The system zone does not
                // change toEpochSecond, so the stored value is simply now plus ttl seconds.
                ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
                ZonedDateTime deletabledate = zdt.plusSeconds(ttl);
                long deleteEpoch = deletabledate.toEpochSecond();
                zosObject.setTtl(deleteEpoch);
            }

            // With the EAR service configured, encryption is picked in this order: an explicit
            // encryptionId, then a customer key, then the bucket's default encryption keyed by a
            // dataspace id. Giving both an id and a key is refused. Without EAR the object is
            // stored unencrypted and both fields are ignored.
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
                    // Prefers the bucket's own dataspace id and falls back to the current service
                    // org. The id must be numeric, because Long.parseLong throws an unchecked
                    // NumberFormatException that passes out of this method.
                    if (zosBucket.getDataspaceId() != null) {
                        dataspaceId = zosBucket.getDataspaceId();
                    } else {
                        dataspaceId = getCurrentDataspaceId().orElseThrow(() ->
                                new ZOSException("unable to detect dataspaceId for encryption :: 'encryptionId' is required in objectInfo",
                                        ZOSException.ErrorCode.INVALID_PARAMS));
                    }
                    LOG.info("Default encryption enabled for bucket :: using current dataspace ID as encryption ID");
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

            // Without a stream only the prepared record is returned. User metadata is attached
            // only when overwriteUserMeta is set, and nothing is written to storage.
            if (!includeStreamToWrite) {
                if (overwriteUserMeta) {
                    zosObject.setObjectUserMetadata(userMeta);
                }
                return zosObject;
            } else {
                // The storage service receives the metadata and the overwrite flag before store
                // opens the output stream that the caller will write to.
                StorageService storageService = getStoreForWrite(object, zosObject);
                storageService.setUserMetadata(userMeta, overwriteUserMeta);
                ZOSOutputStream out = storageService.store(configurationService.getEarRefreshToken());
                zosObject.setObjectData(out);
                return zosObject;
            }

        } catch (StratusException e) {
            throw new ZOSException(e);
        } catch (StorageException e) {
            // A rate-limit error becomes RATE_LIMIT_EXCEEDED and OBJECT_EXISTS becomes
            // KEY_CONFLICT; other storage errors are wrapped as they are.
            checkRateLimitException(e.getErrorCode(), "Rate limit exceeded while uploading object in the bucket");
            if (e.getErrorCode() == StorageException.ErrorCode.OBJECT_EXISTS) {
                throw new ZOSException("Object already exists in bucket", ZOSException.ErrorCode.KEY_CONFLICT);
            }
            throw new ZOSException(e);
        }
    }


	/**
	 * A positive enterpriseClientType selects that DFS client type for the write. Otherwise the
	 * constructor form taking true is used.
	 */
	private StorageService getStoreForWrite(JSONObject objectInfo, ZOSObject object) throws StorageException {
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
			// A versioned bucket needs an explicit version so the change lands on exactly one
			// version. An unversioned one looks up its single record with a null version.
			if (bucket.isVersioned() && Strings.isNullOrEmpty(version)) {
				throw new ZOSException("Object Version is required", ZOSException.ErrorCode.INVALID_PARAMS);
			}
			ZOSObject object = this.objectService.find(bucket, key, version);
			if (object == null) {
				throw new ZOSException(String.format("Specified key %s does not exist in bucket %s: ", new Object[] { key, bucketName }),
						ZOSException.ErrorCode.KEY_NOT_FOUND);
			}
			// An absent userMetadata field is passed on as null to updateUserMetadata.
			String userMeta = objectInfo.has("userMetadata") ? objectInfo.getString("userMetadata") : null;
			// Resolves ObjectService again from the registry into a local variable, which shadows
			// the field for the two calls below.
			ObjectService objectService = ComponentRegistry.resolve(ObjectService.class);
			// The metadata change is applied to the object first, and the object row is written
			// second.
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
			// A bucket already held in the params skips the name lookup. A null bucket falls back
			// to resolving it by name.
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
	 * Picks the metadata action from two facts: whether the object already has metadata and
	 * whether new text is given. Existing plus non-empty text gives UPDATE, and existing plus null
	 * or empty gives DELETE. No metadata plus null gives NONE, and no metadata plus any non-null
	 * text, even an empty string, gives ADD.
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
		// Looks up the object, loads its user metadata when asked, and sets decryption keys when
		// it is encrypted. It then opens the content stream and unzips it when the object was
		// stored compressed.
		String bucketName = objectInfo.getString("bucketName");
		String key = objectInfo.getString("key");
		String version = objectInfo.has("version") ? objectInfo.getString("version") : null;
		ZOSBucket bucket = validateAndFindBucket(bucketName);
		try {
			ZOSObject object = this.objectService.find(bucket, key, version);
			if (object == null) {
				throw new ZOSException(String.format("Specified key %s does not exist in bucket %s: ", new Object[] { key, bucketName }), ZOSException.ErrorCode.KEY_NOT_FOUND);
			}
			// retrieveMeta defaults to true, so metadata is fetched unless the field is present
			// and false, and only for objects flagged as having metadata.
			boolean retrieveMeta = (!objectInfo.has("retrieveMeta") || objectInfo.getBoolean("retrieveMeta"));
			if (retrieveMeta && object.hasUserMetadata()) {
				String userMeta = this.objectService.findUserMetaByObjectId(object.getId());
				object.setObjectUserMetadata(userMeta);
			}
			// Encrypted content cannot be read without the EAR service, so that case fails with
			// ENCRYPTION_SERVICE_ERROR before any storage call.
			if (object.isEncrypted()) {
				if (!this.configurationService.isEARConfigured()) {
					throw new ZOSException("trying to fetch an encrypted object, but no encryption agent is running to decrypt the file",
							ZOSException.ErrorCode.ENCRYPTION_SERVICE_ERROR);
				}
				LOG.info("Object content encrypted");
				if (object.getEncryptionType() == EncryptionType.SSE_ZOS) {
					// For SSE_ZOS an explicit decryptionId wins. Otherwise the bucket must have
					// default encryption, and its dataspace id, or the current org's, becomes the
					// key id. With neither, the read is refused with OBJECT_IS_ENCRYPTED.
					long decryptionKey = objectInfo.has("decryptionId") ? objectInfo.getLong("decryptionId") : -1L;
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
					// SSE_C needs the client key in decryptionCSK. Any other encryption type
					// passes through this block without a key being set.
					String clientDecryptionKey = objectInfo.has("decryptionCSK") ? objectInfo.getString("decryptionCSK") : null;
					if (clientDecryptionKey == null) {
						throw new ZOSException("Error decrypting file :: Invalid decryption key", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
					}
					object.setUseCSKForEncryption(true);
					object.setCustomerSuppliedEncryptionKey(clientDecryptionKey);
				}
			}
			StorageService storageService = new DfsStorageService(object, this.configurationService.getServiceId());
			// fetch may return null, in which case the object is returned without a content
			// stream.
			ZOSInputStream inputStream = storageService.fetch(this.configurationService.getEarRefreshToken());
			if (inputStream != null) {
				// Any compressed object is wrapped in a GZIPInputStream, whatever its compression
				// type. The GZIPInputStream constructor reads the gzip header at once, so a bad
				// header surfaces here as IOException.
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
			// A DFS_ERROR is reported as NO_CONTENT naming the key and bucket, and a rate limit as
			// RATE_LIMIT_EXCEEDED. Other storage errors are wrapped as they are.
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
		// Same steps as the JSON form, except that metadata is fetched only when isRetrieveMeta is
		// true. The decryption id and key come from the params, where -1 means no id was given.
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
		// Reports where and how the object is stored: bucket id as text, service id, disk name,
		// block id, and the compressed and encrypted flags. No content is opened.
		String bucketName = objectInfo.getString("bucketName");
		String key = objectInfo.getString("key");
		String version = objectInfo.has("version") ? objectInfo.getString("version") : null;
		ZOSBucket bucket = validateAndFindBucket(bucketName);
		try {
			ZOSObject object = this.objectService.find(bucket, key, version);
			if (object == null) {
				throw new ZOSException(String.format("Specified key %s does not exist in bucket %s: ", new Object[] { key, bucketName }), ZOSException.ErrorCode.KEY_NOT_FOUND);
			}
			return new PathInfo(String.valueOf(bucket.getBucketId()), this.configurationService.getServiceId(), object.getObjectNameOnDisk(), object.getBlockId(), object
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
		// The store reads the entry straight from the stored file by disk name and block id, so
		// the stored bytes must be the zip itself. For that reason encrypted or compressed objects
		// are refused before any read.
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
		if (object.isEncrypted()) {
			throw new ZOSException("The zip file is additionally encrypted", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
		}
		if (object.isCompressed()) {
			throw new ZOSException("The zip file is additionally compressed", ZOSException.ErrorCode.OBJECT_IS_COMPRESSED);
		}
		try {
			StorageService storageService = new DfsStorageService(object, this.configurationService.getServiceId());
			// Any failure in the native entry read is wrapped as new ZOSException(e), keeping the
			// cause.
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
		// Reads the source through getObject and writes it through createObject, reusing the
		// caller's objectInfo for both. The JSONObject is rewritten in place, so afterwards it
		// holds the destination bucket, the new key and the copied content fields.
		String sourceBucketName = objectInfo.getString("sourceBucketName");
		String destBucketName = objectInfo.getString("destBucketName");
		String key = objectInfo.getString("key");
		String copyTo = objectInfo.has("copyTo") ? objectInfo.getString("copyTo") : null;
		// Both bucket names are checked before key and copyTo, and the destination bucket is
		// looked up before the source is read. A missing destination therefore fails without
		// opening the source.
		if (Strings.anyNullOrEmpty(new String[] { sourceBucketName, destBucketName })) {
			throw new ZOSException("SourceBucketName and DestinationBucketName is required to copy object", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		if (Strings.anyNullOrEmpty(new String[] { key, copyTo })) {
			throw new ZOSException("Key and copyTo is required to copy object", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		ZOSBucket destBucket = validateAndFindBucket(destBucketName);
		try {
			objectInfo.put("bucketName", sourceBucketName);
			// retrieveMeta is forced on so that the source's user metadata is loaded and can be
			// copied below.
			objectInfo.put("retrieveMeta", true);
			ZOSObject sourceObject = getObject(objectInfo);
			objectInfo.put("bucketName", destBucketName);
			objectInfo.put("key", copyTo);
			objectInfo.put("contentType", sourceObject.getContentType());
			// contentLength is the source's stored length, and compress follows the source, so the
			// copy is stored the same way as the original.
			objectInfo.put("contentLength", sourceObject.getContentLength());
			objectInfo.put("contentLanguage", sourceObject.getContentLanguage());
			objectInfo.put("compress", sourceObject.isCompressed());
			// When the caller gives the source's decryption id or key, it becomes the
			// destination's encryption id or key. Without one, the destination follows its own
			// bucket's default encryption in createObject.
			if (sourceObject.isEncrypted()) {
				if (sourceObject.getEncryptionType() == EncryptionType.SSE_ZOS) {
					long decryptionKey = objectInfo.has("decryptionId") ? objectInfo.getLong("decryptionId") : -1L;
					if (decryptionKey != -1L) {
						objectInfo.put("encryptionId", decryptionKey);
					}
				} else if (sourceObject.getEncryptionType() == EncryptionType.SSE_C) {
					String clientDecryptionKey = objectInfo.has("decryptionCSK") ? objectInfo.getString("decryptionCSK") : null;
					if (clientDecryptionKey != null) {
						objectInfo.put("encryptionCSK", clientDecryptionKey);
					}
				}
			}
			if (sourceObject.getObjectUserMetadata() != null) {
				objectInfo.put("userMetadata", sourceObject.getObjectUserMetadata());
			}
			// In an unversioned destination bucket, createObject refuses an existing copyTo key
			// unless objectInfo carries overwrite true.
			ZOSObject copyObject = createObject(destBucket, objectInfo, true);
			// The content stream returned by getObject is copied into the destination's write
			// stream, which is closed right after the transfer.
			Streams.transferTo(sourceObject.getObjectContent(), copyObject.getObjectData());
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
		// Name checks run before the bucket lookup, and versioned buckets refuse renames. The
		// target must be free and the source present, both checked by bucket name, before
		// objectService.rename moves the key.
		if (Strings.anyNullOrEmpty(new String[] { bucketName, currentKey, renameTo })) {
			throw new ZOSException("bucket name, current key and the key to rename to are required", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		if (!this.objectService.isValidKeyName(renameTo)) {
			throw new ZOSException("new key name contains one or more invalid characters", ZOSException.ErrorCode.INVALID_KEY);
		}
		ZOSBucket bucket = validateAndFindBucket(bucketName);
		try {
			if (bucket.isVersioned()) {
				throw new ZOSException("renaming is not allowed in buckets with versioning", ZOSException.ErrorCode.INVALID_PARAMS);
			}
			if (this.objectService.exists(bucketName, renameTo)) {
				throw new ZOSException("provided key to rename to already exists", ZOSException.ErrorCode.KEY_CONFLICT);
			}
			if (!this.objectService.exists(bucketName, currentKey)) {
				throw new ZOSException("key to rename does not exist", ZOSException.ErrorCode.KEY_NOT_FOUND);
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
		// Every object under prefix is renamed through renameByPrefix. The versioning and
		// character rules of renameObject apply, but no existence checks are made here.
		String bucketName = objectsInfo.getString("bucketName");
		String prefix = objectsInfo.getString("prefix");
		String renameTo = objectsInfo.getString("renameTo");
		if (Strings.anyNullOrEmpty(new String[] { bucketName, prefix, renameTo })) {
			throw new ZOSException("bucket name, prefix key and the key to rename to are required", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		ZOSBucket bucket = validateAndFindBucket(bucketName);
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
		// Defaults when no options are given: no prefix, no metadata, start 0, 1000 keys, no time
		// cutoff (0) and descending order.
		String prefix = null;
		boolean retrieveMeta = false;
		int startAt = 0;
		int numberOfKeys = 1000;
		long beforeEpochMilli = 0L;
		boolean sortInAscending = false;
		if (options != null && options.length() != 0) {
			prefix = options.has("prefix") ? options.getString("prefix") : null;
			retrieveMeta = options.has("retrieveMeta") ? options.getBoolean("retrieveMeta") : false;
			startAt = options.has("startAt") ? options.getInt("startAt") : 0;
			numberOfKeys = options.has("numberOfKeys") ? options.getInt("numberOfKeys") : 1000;
			sortInAscending = options.has("ascendingSort") ? options.getBoolean("ascendingSort") : false;
			// The 1000-key cap is checked only when options are given; without options the default
			// page is already 1000.
			if (numberOfKeys > MAX_LIST_OBJECTS) {
				throw new ZOSException(String.format("Number of keys [%d] is larger than the threshold value [%d]", new Object[] { Integer.valueOf(numberOfKeys), MAX_LIST_OBJECTS }), ZOSException.ErrorCode.INVALID_PARAMS);
			}
			beforeEpochMilli = options.has("beforeEpoch") ? options.getLong("beforeEpoch") : 0L;
		}
		List<ZOSObject> objects = null;
		ZOSBucket bucket = validateAndFindBucket(bucketName);
		try {
			objects = this.objectService.findAllByBucket(bucket, prefix, startAt, numberOfKeys, beforeEpochMilli, sortInAscending);
			// Metadata is loaded with one query per object that has any. A failure for one object
			// is logged, and that object is returned without metadata.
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




    /**
     * Pages through a bucket. A continuation token, when given, replaces the request with the
     * saved query and its next start index, and a new token is issued while more rows remain.
     */
    public ListObjectsSummary listObjects(ListObjectsParams listObjectsParams) throws ZOSException {

        if (Strings.isNullOrEmpty(listObjectsParams.getBucketName())) {
            throw new ZOSException("At least bucket name is required to list objects from", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ListObjectsSummary listObjectsSummary = new ListObjectsSummary();
        // sortBy is read from the original request before the token replaces listObjectsParams.
        // parseContinuationToken refuses a token whose sort differs, so the two always agree when
        // a token is issued.
        SortCriterion sortBy = listObjectsParams.getSortBy();
        List<ZOSObject> objects = new ArrayList<>();
        try {
            ZOSBucket bucket = validateAndFindBucket(listObjectsParams.getBucketName());

            if (listObjectsParams.getContinuationToken() != null &&
                    !listObjectsParams.getContinuationToken().isEmpty()) {
                listObjectsParams = parseContinuationToken(bucket, listObjectsParams);
            }

            // 0 means the caller set no cutoff, so the current time becomes the cutoff carried
            // into the next token.
            long beforeEpochMilli = listObjectsParams.getBeforeEpochMilli() == 0 ? System.currentTimeMillis()
                    : listObjectsParams.getBeforeEpochMilli();
            // Example: startAt 200 with numberOfKeys 100 makes the next page start at 300.
            int nextStartIndex = listObjectsParams.getNumberOfKeys() + listObjectsParams.getStartAt();
            // One row more than asked is fetched; if it comes back, another page exists. For
            // example, asking for 100 and receiving 101 rows yields a token and a list of 100
            // objects.
            objects = objectService.findAllByBucket(bucket, listObjectsParams, listObjectsParams.getNumberOfKeys() + 1);
            if(listObjectsParams.isRetrieveMetadata()){
                List<ZOSObject> objectsWithMetadata = new ArrayList<>();
                for(ZOSObject object : objects) {
                    if(object.hasUserMetadata()){
                        objectsWithMetadata.add(object);
                    }
                }
                if(!objectsWithMetadata.isEmpty()) {
                    // Metadata is fetched in batches of 500 objects, one query each, and only for
                    // objects flagged as having metadata.
                    List<List<ZOSObject>> currentBatch = Lists.partition(objectsWithMetadata, 500);
                    for(List<ZOSObject> objectList: currentBatch) {
                        Map<Long, String> metadataMap = objectService.findUserMetadataForObjects(objectList);
                        objectList.forEach(obj -> {
                            if(metadataMap.containsKey(obj.getId())) {
                                obj.setObjectUserMetadata(metadataMap.get(obj.getId()));
                            }
                        });
                    }
                } else {
                    LOG.info(() -> "There are no objects with user metadata.");
                }
            }

            if (listObjectsParams.getNumberOfKeys() < objects.size()) {
                // The fields are joined with ':' in a fixed order, and anything that reads the
                // token depends on that order. Prefix and contains are URL-encoded, as they may
                // hold ':'. It carries the resolved beforeEpochMilli rather
                // than 0, so later pages keep the same time cutoff instead of a fresh current
                // time.
                String token = listObjectsParams.getBucketName() + ":" + nextStartIndex + ":" + beforeEpochMilli + ":"
                        + URLEncoder.encode(listObjectsParams.getPrefix(), StandardCharsets.UTF_8) + ":" + sortBy + ":" + listObjectsParams.getAfterEpochMilli()
                        + ":" + URLEncoder.encode(listObjectsParams.getContains(), StandardCharsets.UTF_8) + ":" + listObjectsParams.isAscendingSort() +":"+
                        listObjectsParams.isRetrieveMetadata();
                String obfuscatedToken = Ciphers.obfuscate(token, bucket.getGuid(), bucket.getName());
                listObjectsSummary.setContinuationToken(obfuscatedToken);
                // Drops the extra row that was fetched only to detect a further page.
                objects.remove(objects.size() - 1);
            }
            listObjectsSummary.setObjectList(objects);
        }
        catch (StratusException e) {
            throw new ZOSException("Exception occurred while fetch list of objects", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
        catch (CipherException e){
            throw new ZOSException(e);
        }

        return listObjectsSummary;
    }

    public List<ZOSObject> listObjectsByKeys(String bucketName, List<String> keyList)
            throws ZOSException {

        // More than 1000 keys are refused before the bucket lookup. An empty list is passed on to
        // findObjectsByKeys.
        if (keyList.size() > MAX_LIST_OBJECTS) {
            throw new ZOSException(String.format("Number of keys [%d] is larger than the threshold value [%d]",
                    keyList.size(), MAX_LIST_OBJECTS), ZOSException.ErrorCode.INVALID_PARAMS);
        }

        List<ZOSObject> objects = null;
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {
            objects = objectService.findObjectsByKeys(bucket, keyList);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
        return objects;
    }

    /**
     * Returns only the object's user metadata as JSON, always fetching it. A version is refused
     * for an unversioned bucket.
     */
    @Deprecated
    public JSONObject headObject(String bucketName, String key, String version) throws ZOSException {

        if (Strings.isNullOrEmpty(key)) {
            throw new ZOSException("Invalid key name provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSObject object = null;
        String userMeta = null;
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {

            if (!bucket.isVersioned() && Strings.hasValue(version)) {
                throw new ZOSException("Can not search key versions in an unversioned bucket", ZOSException.ErrorCode.BUCKET_NOT_VERSIONED);
            }

            object = objectService.find(bucket, key, version);
            if (object == null) {
                throw new ZOSException(String.format("Specified key %s does not exist in bucket %s: ", key, bucketName),
                        ZOSException.ErrorCode.KEY_NOT_FOUND);
            }

            userMeta = objectService.findUserMetaByObjectId(object.getId());
            object.setObjectUserMetadata(userMeta);

        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
        return MetadataTypeCasting.stringToJsonObject(object.getObjectUserMetadata());
    }

    /**
     * Returns the object record without opening its content. User metadata is fetched only when
     * retrieveMeta is true, and a null result leaves the field as it was.
     */
    public ZOSObject headObject(JSONObject objectInfo) throws ZOSException {

        String bucketName = objectInfo.getString("bucketName");
        String key = objectInfo.getString("key");
        String version = objectInfo.has("version") ? objectInfo.getString("version") : null;

        if (Strings.anyNullOrEmpty(key)) {
            throw new ZOSException("Invalid key name provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {

            if (!bucket.isVersioned() && Strings.hasValue(version)) {
                throw new ZOSException("Can not search key versions in an unversioned bucket", ZOSException.ErrorCode.BUCKET_NOT_VERSIONED);
            }

            ZOSObject object = objectService.find(bucket, key, version);
            if (object == null) {
                throw new ZOSException(String.format("Specified key %s does not exist in bucket %s: ", key, bucketName),
                        ZOSException.ErrorCode.KEY_NOT_FOUND);
            }
            boolean fetchCustomMeta = objectInfo.has("retrieveMeta") ? objectInfo.getBoolean("retrieveMeta") : false;
            if(fetchCustomMeta) {
                String userMeta = objectService.findUserMetaByObjectId(object.getId());
                if(userMeta != null) object.setObjectUserMetadata(userMeta);
            }
            return object;
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    /**
     * Does not look the bucket up first; it passes names straight to the service. A version, when
     * given, narrows the check to that version.
     */
    public boolean doesObjectExist(String bucketName, String key, String version) throws ZOSException {

        if (Strings.anyNullOrEmpty(bucketName, key)) {
            throw new ZOSException("Invalid bucket or key name provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        try {
            if (Strings.hasValue(version)) {
                return objectService.exists(bucketName, key, version);
            }
            return objectService.exists(bucketName, key);

        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }

    }

    /**
     * Validates the request and collects the object ids, then hands them to ObjectRemovalService.
     * The deprecated and JSON forms use objectService.remove instead.
     */
    public void removeObject(RemoveObjectParams removeObjectParams) throws ZOSException {

        String bucketName = removeObjectParams.getBucketName();
        String key = removeObjectParams.getKey();
        String version = removeObjectParams.getVersion();

        try {
            long[] objectIds = validateInputParamsAndProvideObjects(bucketName, key, version);
            objectRemovalService.remove(bucketName, key, objectIds);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }

    }

    @Deprecated
    public void removeObject(String bucketName, String key, String version) throws ZOSException {

        try {
            long[] objectIds = validateInputParamsAndProvideObjects(bucketName, key, version);
            objectService.remove(bucketName, key, objectIds);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    public void removeObject(JSONObject objectInfo) throws ZOSException {

        String bucketName = objectInfo.getString("bucketName");
        String key = objectInfo.getString("key");
        String version = objectInfo.has("version") ? objectInfo.getString("version") : null;

        try {
            long[] objectIds = validateInputParamsAndProvideObjects(bucketName, key, version);
            objectService.remove(bucketName, key, objectIds);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    /**
     * A versioned bucket requires a version and an unversioned one forbids it, so each removal
     * targets a definite set of records. For example, an unversioned bucket with version "v1"
     * fails with BUCKET_NOT_VERSIONED.
     */
    private long[] validateInputParamsAndProvideObjects(String bucketName, String key, String version)
            throws ZOSException, StratusException {
        if (Strings.anyNullOrEmpty(key)) {
            throw new ZOSException("Invalid key name provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(bucketName);
        if (!bucket.isVersioned() && Strings.hasValue(version)) {
            throw new ZOSException(
                    String.format(
                            "Bucket %s is not versioned. Object Version should not be provided", bucketName),
                    ZOSException.ErrorCode.BUCKET_NOT_VERSIONED);
        }

        if (bucket.isVersioned() && Strings.isNullOrEmpty(version)) {
            throw new ZOSException("Object Version is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        long[] objectIds = objectService.findObjectIds(bucket, key, version);

        // A null id array from findObjectIds means nothing matched the key and version.
        if(Objects.isNull(objectIds)) {
            throw new ZOSException("Object not found", ZOSException.ErrorCode.KEY_NOT_FOUND);
        }

        return objectIds;
    }

    /**
     * Purges in batches of CoreUtil.getBatchSize() entries. Each batch is looked up, purged and
     * evicted from cache before the next one starts.
     */
    public void purgeObjects(String bucketName, List<ObjectInfo> objects) throws ZOSException {
        if (objects == null || objects.isEmpty()) {
            throw new ZOSException("Invalid key name provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {
            List<List<ObjectInfo>> partionedObjectInfoList = Lists.partition(objects, CoreUtil.getBatchSize());

            for(List<ObjectInfo> currentBatch : partionedObjectInfoList) {
                List<ZOSObject> foundObjects = objectService.findObjects(bucket, currentBatch);

                // A batch with no matching objects stops the loop with KEY_NOT_FOUND. Batches
                // handled before it have already been purged and evicted by this loop.
                if (foundObjects == null || foundObjects.isEmpty()) {
                    throw new ZOSException(
                            String.format("objects passed does not exist in bucket [%s]", bucketName),
                            ZOSException.ErrorCode.KEY_NOT_FOUND);
                }

                PurgeObjects purgeObjects = new PurgeObjects(bucket);
                purgeObjects.purgeObjects(foundObjects);
                // Evicts the purged objects' cache entries right after the purge, so the cache no
                // longer holds them.
                objectService.evictAllFilesFromCache(foundObjects);
            }
        } catch (StratusException e) {
            throw new ZOSException(e);
        }
    }

    /**
     * Purges named elements from one container at once, either from one version or from every
     * version.
     */
    public void purgeElements(PurgeElementParams params) throws ZOSException {

        if(params.getElementsNames().isEmpty()) {
            throw new ZOSException("the list of elements to be purged is empty", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(params.getBucketName());
        ZOSContainer container = null;
        try {
            // A concrete version id looks up that version. An empty value, "Top" in any case, or
            // "*" looks the container up by name.
            if(this.isLookUpByVersion(params.getContainerVersion())) {
                container = this.containerService.lookupByNameAndVersion(params.getContainerName(), params.getContainerVersion(), bucket);
            } else {
                container = this.containerService.lookupByName(params.getContainerName(),bucket);
            }

            if(container == null) {
                throw new ZOSException(String.format("[%s] container does not exist", params.getContainerName()), ZOSException.ErrorCode.CONTAINER_NOT_FOUND);
            }
            PurgeElementOperation
                purgeElements = new PurgeElementOperation(container);
                // Every version is purged when the bucket is unversioned, when the version is "*",
                // or when the container has only one version.
                boolean isRemoveFromAllVersions = this.shouldRemoveAllVersions(bucket, container, params.getContainerVersion());
                // Element names are handled in batches of CoreUtil.getBatchSize(); each batch is
                // found, purged and evicted before the next.
                List<List<String>> partitionedElementInfoList = Lists.partition(params.getElementsNames(), CoreUtil.getBatchSize());
                List<ZOSElement> foundElements = new ArrayList<>();
                for (List<String> currentBatch : partitionedElementInfoList) {
                    if(isRemoveFromAllVersions) {
                        foundElements = this.elementService.findElementsFromAllContainerVersions(container, currentBatch);
                    } else {
                        foundElements = this.elementService.findElements(bucket, container, currentBatch);
                    }
                    purgeElements.purgeElements(foundElements, isRemoveFromAllVersions);

                    if (isRemoveFromAllVersions) {
                        this.elementService.evictElementsCacheFromAllVersion(container, foundElements);
                    } else {
                        this.elementService.evictElementsCacheInSpecificVersion(container, foundElements);
                    }
                }
            } catch (Exception e) {
                    throw new ZOSException(e, ZOSException.ErrorCode.INTERNAL_DB_ERROR);
            }
    }
    /**
     * Loads the elements of this version, or of every version, and passes them with the bucket and
     * container to PurgeContainerOperation.
     */
    private void purgeContainer(ZOSBucket bucket, ZOSContainer container, boolean removeAllVersions) throws ZOSException {
        try {
            PurgeContainerOperation purgeContainer = new PurgeContainerOperation(bucket, container);
            List<ZOSElement> elements = new ArrayList<>();
            if(removeAllVersions) {
                elements = this.elementService.getElementsForAllContainerVersions(container);
            } else {
                elements = this.elementService.getElements(container);
            }
            purgeContainer.purgeContainer(elements , removeAllVersions);
        } catch (StratusException e) {
            throw new ZOSException(e);
        }
    }

    public void purgeBucket(String bucketName) throws ZOSException {
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {
            PurgeObjects purgeObjects = new PurgeObjects(bucket);
            purgeObjects.purgeBucket();
            this.deleteBucketInstantly(bucketName);
            this.objectService.evictCacheByPattern(String.format("%s-*", bucketName));
            this.containerService.evictCacheByPattern(String.format("%s/*", bucketName));
            this.elementService.evictCacheByPattern(String.format("%s/*", bucket.getId()));
            this.bucketService.evictBucketCache(bucketName);
        } catch (Exception e) {
            throw new ZOSException(e);
        }
    }

    public void removeObjectsByPrefix(JSONObject objectsInfo) throws ZOSException {

        String bucketName = objectsInfo.getString("bucketName");
        String prefix = objectsInfo.getString("prefix");

        // An empty prefix is refused; removeAllObjects is the call that covers a whole bucket.
        if (Strings.anyNullOrEmpty(prefix)) {
            throw new ZOSException("Invalid prefix provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {
            objectService.removeByPrefix(bucket, prefix);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }
    /**
     * Sets a TTL on one key, or one version of it, through a bare ZOSObject that carries only key,
     * bucket and version.
     */
    public void scheduleObjectTTL(JSONObject objectInfo) throws ZOSException {

        String bucketName = objectInfo.getString("bucketName");
        String key = objectInfo.getString("key");
        String version = objectInfo.has("version") ? objectInfo.getString("version") : null;

        if (Strings.anyNullOrEmpty(key)) {
            throw new ZOSException("Invalid key name provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {
            ZOSObject object = new ZOSObject();
            object.setKey(key);
            object.setBucket(bucket);

            if (Strings.hasValue(version)) {
                if (!bucket.isVersioned()) {
                    throw new ZOSException(String.format("Bucket %s is not versioned", bucketName),
                            ZOSException.ErrorCode.BUCKET_NOT_VERSIONED);
                }
                object.setVersion(version);
            }

            // ttl defaults to 0, which the minimum check refuses, so the field is effectively
            // required; 60 or more passes.
            long ttl = objectInfo.has("ttl") ? objectInfo.getInt("ttl") : 0L;
            if(ttl < MIN_TTL_SECONDS) {
                throw new ZOSException(String.format("ttl value should be greater than %d ", MIN_TTL_SECONDS), ZOSException.ErrorCode.INVALID_TTL_VALUE);
            }

            objectService.setTTL(bucket, Collections.singletonList(object), ttl);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }
    /**
     * SET and UPDATE both need a ttl of at least 60 and differ only in the service call. RESET
     * needs no value, and any other operation type does nothing.
     */
    public void processObjectTTLByPrefix(ProcessTTLParams processTTLParams, TTLOperationType ttlOperationType) throws ZOSException {

        String bucketName = processTTLParams.getBucketName();
        String prefix = processTTLParams.getPrefix();

        if (Strings.anyNullOrEmpty(prefix)) {
            throw new ZOSException("Invalid prefix provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {

           switch (ttlOperationType) {
               case SET:
               case UPDATE:
                   long ttl = processTTLParams.getTtl();
                   if(ttl < MIN_TTL_SECONDS) {
                       throw new ZOSException(String.format("TTL value should be greater than %d", MIN_TTL_SECONDS), ZOSException.ErrorCode.INVALID_TTL_VALUE);
                   }
                   if(ttlOperationType == TTLOperationType.SET) {
                       this.objectService.setTTLByPrefix(bucket, prefix, ttl);
                   } else {
                       this.objectService.updateTTLByPrefix(bucket, prefix, ttl);
                   }
                   break;
               case RESET:
                   this.objectService.resetTTLByPrefix(bucket, prefix);
                   break;
               default:
                   break;
           }
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while processing ttl for the object", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }
    /**
     * Clears the TTL of one key, or one version, with no ttl value needed. A version on an
     * unversioned bucket is refused.
     */
    public void resetObjectTTL(JSONObject objectInfo) throws ZOSException {

        String bucketName = objectInfo.getString("bucketName");
        String key = objectInfo.getString("key");
        String version = objectInfo.has("version") ? objectInfo.getString("version") : null;

        if (Strings.anyNullOrEmpty(key)) {
            throw new ZOSException("Invalid key name provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {
            ZOSObject object = new ZOSObject();
            object.setKey(key);
            object.setBucket(bucket);

            if (Strings.hasValue(version)) {
                if (!bucket.isVersioned()) {
                    throw new ZOSException(String.format("Bucket %s is not versioned", bucketName), ZOSException.ErrorCode.BUCKET_NOT_VERSIONED);
                }
                object.setVersion(version);
            }
            this.objectService.resetTTL(bucket, Collections.singletonList(object));
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }



	
    /**
     * Same checks as scheduleObjectTTL, but the value goes through updateTTL on the single-object
     * list.
     */
    public void updateObjectTTL(JSONObject objectInfo) throws ZOSException {
        String bucketName = objectInfo.getString("bucketName");
        String key        = objectInfo.getString("key");
        String version    = objectInfo.has("version") ? objectInfo.getString("version") : null;
        
        if (anyNullOrEmpty(key)) {
            throw new ZOSException("Invalid key name provided", INVALID_PARAMS);
        }
        
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try{
            ZOSObject object = new ZOSObject();
            object.setKey(key);
            object.setBucket(bucket);
            if (Strings.hasValue(version)) {
                if (!bucket.isVersioned()) {
                    throw new ZOSException(
                        String.format("Bucket %s is not versioned", bucketName),
                        BUCKET_NOT_VERSIONED
                    );
                }
                object.setVersion(version);
            }

            long ttl = objectInfo.has("ttl") ? objectInfo.getInt("ttl") : 0;
            if (ttl < MIN_TTL_SECONDS) {
                throw new ZOSException(
                    String.format("ttl value should be greater than %d ", MIN_TTL_SECONDS),
                    ZOSException.ErrorCode.INVALID_TTL_VALUE
                );
            }
        	objectService.updateTTL(bucket,Collections.singletonList(object),ttl);
        }
        catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, PERSISTENCE_ERROR);
        }
    }

    /**
     * Builds a JSON request so that getContainerObject and validateAndFindElement, which read JSON
     * fields, can be reused for this params object.
     */
    public void updateElementTTL(UpdateElementTTLParams updateElementTTLParams) throws ZOSException {
        String elementName = updateElementTTLParams.getElementName();
       
        if (isNullOrEmpty(elementName)) {
            throw new ZOSException("Element name is required", INVALID_PARAMS);
        }

        JSONObject elementInfo = new JSONObject();
        elementInfo.put("bucketName", updateElementTTLParams.getBucketName());
        elementInfo.put("containerName", updateElementTTLParams.getContainerName());
        // org.json's put with a null value removes the key, so a null container version leaves no
        // entry and the container is looked up by name.
        elementInfo.put("containerVersion", updateElementTTLParams.getContainerVersion());
        elementInfo.put("elementName", updateElementTTLParams.getElementName());
        elementInfo.put("ttl", updateElementTTLParams.getTtl());
        try {
            ZOSContainer container = getContainerObject(elementInfo, !isNullOrEmpty(elementInfo.has("containerVersion") ? elementInfo.getString("containerVersion"):""));
            ZOSElement element = validateAndFindElement(container, elementInfo);
            element.setContainer(container);
            // The TTL bound is checked after the lookups, so a missing container or element is
            // reported before a bad ttl.
            long ttl = updateElementTTLParams.getTtl();
            if (ttl < MIN_TTL_SECONDS) {
                throw new ZOSException(
                    String.format("ttl value should be greater than %d ", MIN_TTL_SECONDS),
                    ZOSException.ErrorCode.INVALID_TTL_VALUE
                );
            }
            elementService.updateTTL(element, ttl);
        } catch (ZOSException e) {
            throw e;
        } catch (Exception e) {
            throw new ZOSException(
                "Exception occurred while updating element TTL" + elementInfo, e,
                PERSISTENCE_ERROR
            );
        }
    }

	/**
	 * Marks every object in the bucket as removed through removeAllByBucket, the same call that
	 * force delete uses.
	 */
	public void removeAllObjects(String bucketName) throws ZOSException {
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try{
        	objectService.removeAllByBucket(bucket);
	    }
	    catch (StratusException e) {
	        throw new ZOSException("Exception occurred while trying to persist data", e, PERSISTENCE_ERROR);
	    }
    }
	
	public void restoreObjectsFromTrash(String bucketName,List<ObjectInfo> objectInfos) throws ZOSException {
		// The list must hold between 1 and 500 entries; both checks run before the bucket lookup.
		if(objectInfos == null || objectInfos.isEmpty()) {
			throw new ZOSException("objectInfo list is null or empty",INVALID_PARAMS);
		}
		if(objectInfos.size() > MAX_RESTORE_OBJECTS) {
			throw new ZOSException(String.format("Number of keys [%d] is larger than the threshold value [%d]", objectInfos.size(),MAX_RESTORE_OBJECTS),INVALID_PARAMS);
		}
		ZOSBucket bucket=validateAndFindBucket(bucketName);
	    try {	    	
	        objectService.undoTrash(bucket, objectInfos);
	    }
	    catch (StratusException e) {
	        throw new ZOSException("Exception occurred while restoring objects from trash", e, PERSISTENCE_ERROR);
	    }
		
	}
 
	/**
	 * Returns only version ids, in the order the service gives, for a key in a versioned bucket. A
	 * null summary list gives an empty result.
	 */
	@Deprecated
    public List<String> listVersionsForKey(String bucketName, String key) throws ZOSException {
        if (isNullOrEmpty(key)) {
            throw new ZOSException("Invalid key name provided", INVALID_PARAMS);
        }
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {
            if (!bucket.isVersioned()) {
                throw new ZOSException(format("%s is not versioned", bucketName), BUCKET_NOT_VERSIONED);
            }

            ZOSObject object = new ZOSObject();
            object.setKey(key);
            object.setBucket(bucket);
            List<ZOSObjectSummary> objectSummaryList = objectService.findSummaryByObject(object);
            List<String> versions = new ArrayList<>();
            if(objectSummaryList != null){
                for(ZOSObjectSummary objectSummary:objectSummaryList){
                    versions.add(objectSummary.getVersionId());
                }
            }
            return versions;
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, PERSISTENCE_ERROR);
        }
    }

	public List<VersionSummary> listVersionsForKey(JSONObject objectInfo) throws ZOSException {

        String bucketName = objectInfo.getString("bucketName");
        String key        = objectInfo.getString("key");

        if (isNullOrEmpty(key)) {
            throw new ZOSException("Invalid key name provided", INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {
            if (!bucket.isVersioned()) {
                throw new ZOSException(format("%s is not versioned", bucketName), BUCKET_NOT_VERSIONED);
            }
            // Example: maxKeys 800 is lowered to 500, an absent maxKeys means 500, and an absent
            // beforeEpoch means 0.
            int startAt   = objectInfo.has("startAt") ? objectInfo.getInt("startAt") : 0;
            int maxKeys   = objectInfo.has("maxKeys") ? objectInfo.getInt("maxKeys") : 500;
            if (maxKeys > 500) {
                maxKeys = 500;
            }
            
            long beforeEpoch;
            if (objectInfo.has("beforeEpoch"))
            	beforeEpoch = objectInfo.getLong("beforeEpoch");
            else
            	beforeEpoch = 0;

            List<VersionSummary> versionSummaries = objectService.findVersionsForKey(bucket, key, startAt, maxKeys,beforeEpoch);
            // The first entry of the first page is the latest version
            if(versionSummaries != null && versionSummaries.size() > 0 && startAt == 0) {
                versionSummaries.get(0).setLatest(true);
            }
            return versionSummaries;
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, PERSISTENCE_ERROR);
        }
    }

    /**
     * Token info exists only in a user session. Otherwise null is returned and passed on to the
     * remote calls as null.
     */
    private AuthInfo getCurrentSessionInfo() {
        if (AuthManager.getInstance().isUserSessionInvolved()) {
            return AuthManager.getInstance().getCurrentTokenInfo();
        }
        return null;
    }

	/**
	 * Creates a container with no user metadata.
	 */
	public ZOSContainer createContainer(JSONObject containerInfo) throws ZOSException {
		return createContainer(containerInfo, (JSONObject)null);
	}
	
    /**
     * Validates the name and refuses one already used in the bucket. It then builds a new
     * container that copies grid, guid, dataspace and default encryption from the bucket.
     */
    public ZOSContainer createContainer(JSONObject containerInfo, JSONObject metadata) throws ZOSException {
        String containerName = containerInfo.has("containerName") ? containerInfo.getString("containerName") : "";
        if (isNullOrEmpty(containerName)) {
            throw new ZOSException("Container name is required", INVALID_PARAMS);
        }

        try{
            // A bad name is refused with INVALID_CONTAINER_NAME, as is an IllegalArgumentException
            // from the check.
            if (!objectService.isValidKeyName(containerName)) {
                throw new ZOSException(ZOSObjectKeyNameValidator.ERROR_MSG, INVALID_CONTAINER_NAME);
            }
        }
        catch (IllegalArgumentException e) {
            throw new ZOSException(e.getMessage() , INVALID_CONTAINER_NAME);
        }

        String bucketName = containerInfo.has("bucketName") ? containerInfo.getString("bucketName") : "";
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        
        String containerVersion = containerInfo.has("containerVersion") ? containerInfo.getString("containerVersion") : "";

        // Falls back to the session user, or "NA" when no user session is involved
        String uploadedBy = containerInfo.optString("owner", null);
        if (uploadedBy == null) {
            if (AuthManager.getInstance().isUserSessionInvolved()) {
                uploadedBy = AuthManager.getInstance().getCurrentUser().getZuid();
            } else {
                uploadedBy = "NA";
            }
        }
        
        // versionType defaults to 0 when absent.
        int versionType = containerInfo.has("versionType") ? containerInfo.getInt("versionType") : 0;
        
        ZOSContainer container = null;
        try {
            // The clash check uses lookupByName, so an existing container with this name blocks
            // the create.
            container = containerService.lookupByName(containerName, bucket);
            if (container != null) {
                throw new ZOSException("Container With this name already exists for this bucket", CONTAINER_ALREADY_EXISTS);
            }
            
        	container = new ZOSContainer(containerName, bucket.getName());
        	container.setBucketId(bucket.getId());
        	container.setGuid(bucket.getGuid());
        	container.setOwner(parseLong(uploadedBy).orElse(0L));
        	container.setUploadedBy(uploadedBy);
        	container.setVersionType(versionType);
        	container.setGrid(bucket.getGrid());
        	container.setResourceId(UIDService.monotonicID());
        	container.setDataspaceId(bucket.getDataspaceId());
        	container.setDefaultEncryptionEnabled(bucket.isDefaultEncryptionEnabled());
        	long ttl = containerInfo.has("ttl") ? containerInfo.getInt("ttl") : -1L;
        	if (ttl > -1) {
	            if (ttl < MIN_TTL_SECONDS) {
	                throw new ZOSException(
	                    format("ttl value should be greater than %d ", MIN_TTL_SECONDS),
	                    ZOSException.ErrorCode.INVALID_TTL_VALUE
	                );
	            }
	            // ttl is stored as the epoch second at which the container becomes deletable
	            ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
	            ZonedDateTime deletableDate = zdt.plusSeconds(ttl);
	            long deleteEpoch = deletableDate.toEpochSecond();
	            container.setTtl(deleteEpoch);
	        }
        	// An empty containerVersion gets a generated lower-case id; a supplied one is used
        	// verbatim.
        	if(Strings.isNullOrEmpty(containerVersion)) {
        		container.setVersionId(UIDService.monotonicID().toLowerCase());
        	}
        	else {
        		container.setVersionId(containerVersion);
        	}
        	container.setCreatedAt(System.currentTimeMillis());
        	
        	// A null sequence id stops the create with SDK_INTERNAL_ERROR before anything is
        	// written.
        	Long sequenceId = containerService.generateId();
        	if (sequenceId == null) {
        	    throw new ZOSException("Unable to generate sequence Id", SDK_INTERNAL_ERROR);
        	}
        	container.setContainerId(sequenceId);
        	container.setBucket(bucket);
        	
        	// The metadata JSON, possibly null, is handed to addContainer with the container, and
        	// whatever addContainer returns is passed back.
        	return containerService.addContainer(container, metadata);
        }
        catch (StratusException e) {
            throw new ZOSException("Exception occurred while creating container " + containerInfo, e, PERSISTENCE_ERROR);
        }
    }

	/**
	 * A non-empty containerVersion looks up that version; otherwise the container is found by
	 * name. retrieveMeta true also loads its metadata, and persistence errors are reported as
	 * CONTAINER_NOT_FOUND.
	 */
	public ZOSContainer getContainer(JSONObject containerInfo) throws ZOSException {
        ZOSContainer container = null;
        try {
            String containerVersion = containerInfo.has("containerVersion") ? containerInfo.getString("containerVersion") : "";
            container = getContainerObject(containerInfo, !isNullOrEmpty(containerVersion));

            if(containerInfo.has("retrieveMeta") && containerInfo.getBoolean("retrieveMeta")) {
                JSONObject meta = containerService.getMetadataByContainerId(container.getContainerId());
                container.setUserMetadata(meta);
            }
            
            return container;
        }
        catch (StratusException e) {
            throw new ZOSException("Exception during getContainer " + containerInfo, e, CONTAINER_NOT_FOUND);
        }
    }
    
	/**
	 * Checks the inputs and the new name's characters. It then requires the new name to be free
	 * and the old one present before the transaction wrapper renames the container.
	 */
	public void renameContainer(JSONObject containerInfo) throws ZOSException {
        String bucketName = containerInfo.has("bucketName") ? containerInfo.getString("bucketName") : "";
        if (isNullOrEmpty(bucketName)) {
            throw new ZOSException("Bucket name is required", INVALID_PARAMS);
        }
        
        String containerName = containerInfo.has("containerName") ? containerInfo.getString("containerName") : "";
        if (isNullOrEmpty(containerName)) {
            throw new ZOSException("Container name is required", INVALID_PARAMS);
        }
        
        String renameTo = containerInfo.has("renameTo") ? containerInfo.getString("renameTo") : "";
        if (isNullOrEmpty(renameTo)) {
            throw new ZOSException("New container name is required", INVALID_PARAMS);
        }
        
        try {
        	if (!objectService.isValidKeyName(renameTo)) {
        		throw new ZOSException(ZOSObjectKeyNameValidator.ERROR_MSG, INVALID_CONTAINER_NAME);
        	}
        }
        catch (IllegalArgumentException e) {
            throw new ZOSException(e.getMessage() , INVALID_CONTAINER_NAME);
        }
        
        try {
            ZOSBucket bucket = validateAndFindBucket(bucketName);
            
            ZOSContainer newContainer = containerService.lookupByName(renameTo, bucket);
            if (newContainer != null) {
                throw new ZOSException(
                		format("Container with the provided new name - [%s] already exists in the bucket - [%s].", renameTo, bucketName),
                		CONTAINER_ALREADY_EXISTS
                );
            }
            
            ZOSContainer oldContainer = containerService.lookupByName(containerName, bucket);
            if (oldContainer == null) {
                throw new ZOSException(
                		format("No container exists with the provided container name - [%s] in the bucket - [%s].", containerName, bucketName),
                		CONTAINER_NOT_FOUND
                );
            }
            // updatedAt is set on the old container before the wrapper renames it, so the
            // container it receives carries the change time.
            oldContainer.setUpdatedAt(System.currentTimeMillis());
            ContainerElementTxnWrapper txnWrapper = ComponentRegistry.resolve(ContainerElementTxnWrapper.class);
            txnWrapper.renameContainer(oldContainer, renameTo);
            LOG.info(format("Container name [%s] is renamed successfully to [%s]", oldContainer.getContainerName(), renameTo));
        }
        catch (IllegalArgumentException e) {
            throw new ZOSException(e.getMessage() , INVALID_CONTAINER_NAME);
        }
        catch (StratusException e) {
            throw new ZOSException("Exception during rename container " + containerInfo, e, PERSISTENCE_ERROR);
        }

    }
    

    /**
     * Lists the elements of the given version, or of the container found by name. Every failure, a
     * ZOSException from the lookup included, is rethrown as PERSISTENCE_ERROR with the request in
     * the message.
     */
    public List<ZOSElement> listElements(JSONObject containerInfo) throws ZOSException {
        try {
            String containerVersion = containerInfo.has("containerVersion") ? containerInfo.getString("containerVersion") : "";
            ZOSContainer container = getContainerObject(containerInfo, !isNullOrEmpty(containerVersion));
            return elementService.getElements(container);
        }
        catch (Exception e) {
            throw new ZOSException("Exception during listElements " + containerInfo, e, PERSISTENCE_ERROR);
        }
    }

    /**
     * Central container lookup used by most container and element calls. It checks both names,
     * resolves the bucket, and looks the container up by name and version when lookByVersion is
     * true, or by name otherwise. The bucket is set on the returned container.
     */
    private ZOSContainer getContainerObject(JSONObject containerInfo, boolean lookByVersion) throws ZOSException {
        String containerName = containerInfo.has("containerName") ? containerInfo.getString("containerName") : "";
        if (isNullOrEmpty(containerName)) {
            throw new ZOSException("Container name is required", INVALID_PARAMS);
        }
        
        String bucketName = containerInfo.has("bucketName") ? containerInfo.getString("bucketName") : "";
        if (isNullOrEmpty(bucketName)) {
            throw new ZOSException("Bucket name is required", INVALID_PARAMS);
        }
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        
        ZOSContainer container = null;
        try {
            if (lookByVersion) {
                String containerVersion = containerInfo.has("containerVersion") ? containerInfo.getString("containerVersion") : "";
                // Reached when a caller asks for a version lookup with an empty containerVersion,
                // as updateContainerMetadata does when the field is present but empty.
                if (isNullOrEmpty(containerVersion)) {
                    throw new ZOSException("Container Version is required", INVALID_PARAMS);
                }
                container = containerService.lookupByNameAndVersion(containerName, containerVersion, bucket);
            }
            else {
                container = containerService.lookupByName(containerName, bucket);
            }
            
            if (container == null) {
                throw new ZOSException("No such container exists", CONTAINER_NOT_FOUND);
            }
        }
        catch (StratusException e) {
            throw new ZOSException("Exception during getContainerObject", e, PERSISTENCE_ERROR);
        }
        
        container.setBucket(bucket);
        return container;
    }

    /**
     * Counts the versions of the named container. Any containerVersion in the request is ignored,
     * since the lookup is by name.
     */
    public int getContainerVersionCount(JSONObject containerInfo) throws ZOSException {
        ZOSContainer container = getContainerObject(containerInfo, false);
        
        try {
            return containerService.getContainerVersionCount(container);
        }
        catch (StratusException e) {
            throw new ZOSException("Exception during getContainerVersionCount", e, PERSISTENCE_ERROR);
        }
    }

    /**
     * Looks up the given version when present, otherwise by name, and reports only the container's
     * size in bytes.
     */
    public ContainerMetrics getContainerMetrics(GetContainerMetricsParams containerParams) throws ZOSException {
        ZOSBucket bucket = validateAndFindBucket(containerParams.getBucketName());
        try {
            ZOSContainer container;
            if(containerParams.getContainerVersion().isPresent()) {
               container = containerService.lookupByNameAndVersion(containerParams.getContainerName(), containerParams.getContainerVersion().get(),  bucket);
            } else {
               container = containerService.lookupByName(containerParams.getContainerName(),  bucket);
            }
            if (container == null) {
                throw new ZOSException("No such container exists", CONTAINER_NOT_FOUND);
            }
            
            long containerSize = containerService.getContainerLength(container.getContainerId());

            return ContainerMetrics.builder()
                    .withSizeBytes(containerSize)
                    .build();
        }
        catch (StratusException e) {
            throw new ZOSException("Exception during getContainerMetrics", e, PERSISTENCE_ERROR);
        }
    }

    /**
     * Pages through container versions. limit is capped at 100 and negative offsets become 0, so
     * limit 250 and offset -5 run as 100 and 0. The bucket is passed by name, with no local
     * existence check here.
     */
    public List<ZOSContainer> listAllContainerVersions(JSONObject containerInfo) throws ZOSException {
        
        String containerName = containerInfo.has("containerName") ? containerInfo.getString("containerName") : "";
        if (isNullOrEmpty(containerName)) {
            throw new ZOSException("Container name is required", INVALID_PARAMS);
        }
        
        String bucketName = containerInfo.has("bucketName") ? containerInfo.getString("bucketName") : "";
        if (isNullOrEmpty(bucketName)) {
            throw new ZOSException("Bucket name is required", INVALID_PARAMS);
        }
        
        int offset = containerInfo.has("offset") ? containerInfo.getInt("offset") : 0;
        int limit = containerInfo.has("limit") ? containerInfo.getInt("limit") : 100;
        
        if (limit > 100) {
            limit = 100;
        }
        if (offset < 0) {
            offset = 0;
        }
        
        List<ZOSContainer> containerList = null;
        try {
            // versionType is passed as a filter when present; otherwise null is passed in its
            // place.
            if(containerInfo.has("versionType")) {
            	int versionType = containerInfo.getInt("versionType");
            	containerList = containerService.listAllVersions(containerName, bucketName, offset, limit, versionType);
            }else {
            	containerList = containerService.listAllVersions(containerName, bucketName, offset, limit,null);
            }
        }
        catch (StratusException e) {
            throw new ZOSException("Exception during listAllContainerVersions " + containerInfo, e, PERSISTENCE_ERROR);
        }
        
        return containerList;
    }

    /**
     * Same paging rules as listAllContainerVersions: at most 100 per call, and offsets below 0
     * become 0.
     */
    public List<ZOSContainer> listAllContainersInBucket(JSONObject bucketInfo) throws ZOSException {
        String bucketName = bucketInfo.has("bucketName") ? bucketInfo.getString("bucketName") : "";
        if (isNullOrEmpty(bucketName)) {
            throw new ZOSException("Bucket Name is required", INVALID_PARAMS);
        }
        
        int offset = bucketInfo.has("offset") ? bucketInfo.getInt("offset") : 0;
        int limit = bucketInfo.has("limit") ? bucketInfo.getInt("limit") : 100;
        
        if (limit > 100) {
            limit = 100;
        }
        if (offset < 0) {
            offset = 0;
        }
        
        List<ZOSContainer> containerList = null;
        try {
            containerList = containerService.listAllContainersInBucket(bucketName, offset, limit);
        }
        catch (StratusException e) {
            throw new ZOSException("Exception during listAllContainersInBucket" + bucketInfo, e, PERSISTENCE_ERROR);
        }
        
        return containerList;
    }





    /**
     * Removes the container from the bucket.<br/>
     * <br/>
     * JSONObject {@code containerInfo} should contain the following keys.
     * <ul>
     *     <li> {@code bucketName}</li>
     *     <li> {@code containerName}</li>
     *     <li> {@code containerVersion}(optional)</li>
     *     <li> {@code purge}</li>
     * </ul>
     * <em>Note:</em> Set purge flag ({@code true} or {@code false}) if the container is to be removed from
     * storage instantly.<br/>
     *
     * @param containerInfo JSONObject containing information on the container to be deleted
     * @throws ZOSException thrown when an exception occurs
     */
    public void removeContainer(JSONObject containerInfo) throws ZOSException {
        try {
            // In versioned buckets containerVersion decides the target: a concrete id picks that
            // version, while "*" or a single-version container removes all. Unversioned buckets
            // always remove every version. With purge true the content is purged at once, and the
            // soft remove and metadata cleanup are skipped.
            ZOSBucket bucket = validateAndFindBucket(containerInfo.optString("bucketName",""));
            String containerVersion = containerInfo.optString("containerVersion","");
            boolean removeAllVersions = false;
            final ZOSContainer container;
            if(bucket.isVersioned()) {
                // The optString default "" reaches isRemoveAllVersions as "", so all versions are
                // removed only when the container has exactly one.
                container = getContainerObject(containerInfo, isLookUpByVersion(containerVersion));
                removeAllVersions = isRemoveAllVersions(container, containerVersion);
            }
            else {
                container = getContainerObject(containerInfo, false);
                removeAllVersions = true;
            }
            boolean deleteContainerInstantly = containerInfo.optBoolean("purge", false);
            if (deleteContainerInstantly) {
                purgeContainer(bucket, container, removeAllVersions);
                return;
            }
            container.setBucket(bucket);
            ContainerElementTxnWrapper txnWrapper = ComponentRegistry.resolve(ContainerElementTxnWrapper.class);
            // The container is removed first, at the current time, and its metadata after: for
            // every version, or only for this container id.
            txnWrapper.removeContainer(container, removeAllVersions, System.currentTimeMillis());
            if (removeAllVersions) {
                containerService.removeMetadataForAllVersions(container);
            } else {
                containerService.removeMetadata(container.getContainerId());
            }
            LOG.info("Container " + containerInfo + "removed successfully");
        } catch (StratusException e) {
            throw new ZOSException("Exception during container deletion " + containerInfo, e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    /**
     * Update container
     *
     * JSONObject should contain the following elements
     *   {
     *     "bucketName": "container_bucket",                // container's parent bucket
     *     "containerName": "container1",                   // container name - which has to be updated
     *     "sourceVersion": "1293892013",                   // if blank or 'top', the top version will be chosen
     *     "containerVersion": "1293892^24",                // version ID for the new version, generated if blank
     *     "versionType": 1                                 // version type of the new version
     *      "ttl" : 700 // in seconds, at least 60          // no ttl when absent
     *   }
     * @param containerInfo JSONObject containing information on the container to be updated
     * @return ZOSContainer the new container version
     * @throws ZOSException thrown when an exception occurs
     */
    public ZOSContainer updateContainer(JSONObject containerInfo) throws ZOSException {
        return updateContainer(containerInfo, null);
    }

    /**
     * Update container
     *
     * JSONObject should contain the following elements
     *   {
     *     "bucketName": "container_bucket",                // container's parent bucket
     *     "containerName": "container1",                   // container name - which has to be updated
     *     "sourceVersion": "1293892013",                   // if blank or 'top', the top version will be chosen
     *     "containerVersion": "1293892^24",                // version ID for the new version, generated if blank
     *     "versionType": 1                                 // version type of the new version
     *      "ttl" : 700 // in seconds, at least 60          // no ttl when absent
     *   }
     * @param containerInfo JSONObject containing information on the container to be updated
     * @param metadata describing information about the container
     * @return ZOSContainer the new container version
     * @throws ZOSException thrown when an exception occurs
     */

    public ZOSContainer updateContainer(JSONObject containerInfo, JSONObject metadata) throws ZOSException {
        // Creates a new version of a container from a source version in a versioned bucket,
        // copying the source's element links into it.
        ZOSContainer container = null;
        try {
            String containerName = containerInfo.has("containerName") ? containerInfo.getString("containerName") : "";
            if (Strings.isNullOrEmpty(containerName)) {
                throw new ZOSException("Container name is required", ZOSException.ErrorCode.INVALID_PARAMS);
            }
            String bucketName = containerInfo.has("bucketName") ? containerInfo.getString("bucketName") : "";
            ZOSBucket bucket = validateAndFindBucket(bucketName);
            if (!bucket.isVersioned()) {
                throw new ZOSException("Versioning is disabled for bucket. Cannot update container.", ZOSException.ErrorCode.BUCKET_NOT_VERSIONED);
            }
            // A blank or "top" sourceVersion, in any case, uses the container found by name.
            String sourceVersion = containerInfo.has("sourceVersion") ? containerInfo.getString("sourceVersion") : "";
            if (!Strings.isNullOrEmpty(sourceVersion) && !sourceVersion.equalsIgnoreCase("top")) {
                container = containerService.lookupByNameAndVersion(containerName, sourceVersion, bucket);
            } else {
                container = containerService.lookupByName(containerName, bucket);
            }
            if (container == null) {
                throw new ZOSException("No such container exists", ZOSException.ErrorCode.CONTAINER_NOT_FOUND);
            }
            // The element links are read while the container still holds the source id. The id,
            // version, resource id and TTL are then overwritten on that same object to form the
            // new version, so this read has to come first.
            List<ZOSContainerElement> containerElements = elementService.getContainerElements(container);
            container.setResourceId(UIDService.monotonicID());
            String containerVersion = containerInfo.has("containerVersion") ? containerInfo.getString("containerVersion") : "";
            if (Strings.isNullOrEmpty(containerVersion)) {
                container.setVersionId(UIDService.monotonicID().toLowerCase());
            } else {
                container.setVersionId(containerVersion);
            }
            // versionType falls back to the source version's type.
            int versionType = containerInfo.has("versionType") ? containerInfo.getInt("versionType") : container.getVersionType();
            container.setVersionType(versionType);
            // The TTL is cleared first so the new version does not inherit the source's. A ttl of
            // at least 60 then sets a new one.
            container.setTtl(0L);
            long ttl = containerInfo.has("ttl") ? containerInfo.getInt("ttl") : -1L;
            if (ttl > -1L) {
                if (ttl < MIN_TTL_SECONDS) {
                    throw new ZOSException(String.format("ttl value should be greater than %d ", MIN_TTL_SECONDS), ZOSException.ErrorCode.INVALID_TTL_VALUE);
                }
                ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
                ZonedDateTime deletableDate = zdt.plusSeconds(ttl);
                long deleteEpoch = deletableDate.toEpochSecond();
                container.setTtl(deleteEpoch);
            }
            container.setCreatedAt(System.currentTimeMillis());
            Long containerId = containerService.generateId();
            if (containerId == null) {
                throw new ZOSException("Unable to generate sequence Id", ZOSException.ErrorCode.SDK_INTERNAL_ERROR);
            }
            container.setContainerId(containerId);
            container.setBucket(bucket);
            ContainerElementTxnWrapper txnWrapper = ComponentRegistry.resolve(ContainerElementTxnWrapper.class);
            // The new container row, its copied element links and the metadata are written through
            // the transaction wrapper in one call.
            txnWrapper.addContainerWithElements(container, containerElements, metadata);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while updating container " + containerInfo, e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
        return container;
    }

    /**
     *  Update container metadata
     *   Sample JSONObject
     *   {
     *          "bucketName" : "container_bucket",                         // container's parent bucket
     *          "containerName": "container1",                          // the container which the method has to work on.
     *         "containerVersion": "1293892013", // optional, looks up that version when present
     *   }
     *
     * @param containerInfo JSONObject contains container and bucket information (should not be null or empty)
     * @param metadata JSONObject mentions about the data part associated with containers
     * @throws ZOSException thrown when an exception occured
     */
    public void updateContainerMetadata(JSONObject containerInfo, JSONObject metadata) throws ZOSException {
        // The version lookup is chosen by whether the field exists, not by its value, so an empty
        // containerVersion fails with "Container Version is required".
        boolean lookupByVersion = containerInfo.has("containerVersion");
        ZOSContainer container = getContainerObject(containerInfo, lookupByVersion);
        try {
            containerService.updateMetadata(container.getContainerId(), metadata);
        } catch (StratusException e) {
            throw new ZOSException("Unable to update metadata for container", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    /**
     *
     *<b>Creates a new element in a container.</b><br/>
     * <br/>
     * The JSONObject param 'elementInfo' may contain the fields below.<br />
     *
     * elementInfo:-<br />
     * <pre>
     * {
     * 	"elementName": <mandatory>'element_name', // less than 255 characters
     * 	"bucketName": <mandatory>'bucket_name',
     * 	"containerName": <mandatory>'container_name',
     * 	"containerVersion" : "12344455654522",
     * 	"owner": <optional>"UPLOADER",
     * 	"encryptionId": 6436804000047605, // optional, not together with encryptionCSK
     * 	"encryptionCSK": "...", // optional, not together with encryptionId
     * 	"compress": true, // optional, true by default
     * 	"replicationCount": 3, // optional
     * 	"drwrite": true, // optional
     * 	"contentType": "text/html; charset=utf-8", // optional
     * 	"contentLength": 0, // optional
     * 	"ttl": 700, // optional, in seconds, at least 60
     * 	"enterpriseClientType" : <optional>5
     * }
     * </pre>
     *
     * @param elementInfo – JSONObject containing details about the element
     * @param includeStreamToWrite flag to indicate whether to include stream to write
     * @return ZOSElement which holds element information
     * @throws ZOSException thrown when an exception occurs
     */
    public ZOSElement createElement(JSONObject elementInfo, boolean includeStreamToWrite) throws ZOSException {

        // Checks the name, resolves bucket and container, then enforces a length of at most 255
        // and valid characters before addElement adds a new element.
        String elementName = elementInfo.has("elementName") ? elementInfo.getString("elementName") : "";
        if (Strings.isNullOrEmpty(elementName)) {
            throw new ZOSException("Element name is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        ZOSBucket bucket = validateAndFindBucket(elementInfo.optString("bucketName"));
        String containerVersion = elementInfo.has("containerVersion") ? elementInfo.getString("containerVersion") : "";
        ZOSContainer container = getContainerObject(elementInfo, !Strings.isNullOrEmpty(containerVersion));
        if (elementName.length() > 255) {
            throw new ZOSException("Element name should contain less than 255 characters", ZOSException.ErrorCode.INVALID_KEY);
        }
        if (!objectService.isValidKeyName(elementName)){
            throw new ZOSException("Key name contains one or more invalid characters", ZOSException.ErrorCode.INVALID_ELEMENT_NAME);
        }
        return addElement(bucket,elementInfo,elementName,container, ElementOperation.ADD_ELEMENT, includeStreamToWrite);
    }


    /**
     * Update an existing element. Used only for versioned buckets. For non-versioned buckets use the 'replaceElement'
     * API. The JSONObject elementInfo takes the same keys as for 'createElement'.
     *
     * @param elementInfo – JSONObject containing details about the element
     * @return ZOSElement which holds element information
     * @throws ZOSException thrown when an exception occurs
     */

    public ZOSElement updateElement(JSONObject elementInfo) throws ZOSException {

        // Versioned buckets only. The element must already exist, and addElement builds a fresh
        // element record for it with a new element id, resource id and version id.
        ZOSBucket bucket = validateAndFindBucket(elementInfo.optString("bucketName"));

        if (!bucket.isVersioned()) {
            throw new ZOSException("Cannot update elements for non-versioned buckets", ZOSException.ErrorCode.BUCKET_NOT_VERSIONED);
        }

        String elementName = elementInfo.has("elementName") ? elementInfo.getString("elementName") : "";

        if (Strings.isNullOrEmpty(elementName)) {
            throw new ZOSException("Element name is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        String containerVersion = elementInfo.has("containerVersion") ? elementInfo.getString("containerVersion") : "";

        try {

            ZOSContainer container = getContainerObject(elementInfo, !Strings.isNullOrEmpty(containerVersion));

            return addElement(bucket, elementInfo, elementName, container, ElementOperation.UPDATE_ELEMENT, true);

        } catch (ZOSException e) {
            // ZOSExceptions pass through unchanged; anything else becomes PERSISTENCE_ERROR with
            // the request in the message.
            throw e;
        } catch (Exception e) {
            throw new ZOSException("Exception occurred while updating element " + elementInfo, e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }


    /**
     * Replace an existing element. The JSONObject elementInfo takes the same keys as for 'createElement'.
     *
     * @param elementInfo – JSONObject containing details about the element
     * @return ZOSElement which holds element information
     * @throws ZOSException thrown when an exception occurs
     */
    public ZOSElement replaceElement(JSONObject elementInfo) throws ZOSException {
        // Works in versioned and unversioned buckets. addElement reuses the stored element record,
        // keeping its element id, and opens a new write stream for it.
        String elementName = elementInfo.has("elementName") ? elementInfo.getString("elementName") : "";
        if (Strings.isNullOrEmpty(elementName)) {
            throw new ZOSException("Element name is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        ZOSBucket bucket = validateAndFindBucket(elementInfo.optString("bucketName"));
        String containerVersion = elementInfo.has("containerVersion") ? elementInfo.getString("containerVersion") : "";
        try {
            ZOSContainer container = getContainerObject(elementInfo, !Strings.isNullOrEmpty(containerVersion));

            return addElement(bucket, elementInfo, elementName, container, ElementOperation.REPLACE_ELEMENT, true);

        } catch (ZOSException e) {
            throw e;
        } catch (Exception e) {
            throw new ZOSException("Exception occurred while replacing element " + elementInfo, e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    /**
     * Remove elements from container.<br/>
     * <br/>
     * The JSONObject elementInfo should have keys like :- "bucketName", "containerName", "containerVersion",
     * "elementName"<br/>
     *
     * @param elementInfo JSONObject containing information on the ZOSElement to be deleted
     * @throws ZOSException thrown when an exception occurs
     */
    public void removeElement(JSONObject elementInfo) throws ZOSException {
        // An empty elementName throws IllegalArgumentException rather than ZOSException.
        // Unversioned buckets look the container up by name and remove the element from all
        // versions; versioned ones follow containerVersion as removeContainer does.
        String containerVersion = elementInfo.optString("containerVersion");
        String elementName = elementInfo.optString("elementName");
        if (Strings.isNullOrEmpty(elementName)) {
            throw new IllegalArgumentException("Element name is either invalid or empty");
        }
        boolean isRemoveAllVersions = true;
        boolean lookUpByVersion = false;
        try {
            ZOSBucket bucket = validateAndFindBucket(elementInfo.optString("bucketName"));
            if (bucket.isVersioned()) {
                lookUpByVersion = isLookUpByVersion(containerVersion);
            }
            ZOSContainer container = getContainerObject(elementInfo, lookUpByVersion);
            ContainerElementTxnWrapper txnWrapper = ComponentRegistry.resolve(ContainerElementTxnWrapper.class);
            if (bucket.isVersioned()) {
                isRemoveAllVersions = isRemoveAllVersions(container, containerVersion);
            }
            container.setBucket(bucket);
            txnWrapper.removeContainerElement(container, elementName, isRemoveAllVersions, System.currentTimeMillis());

        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while removing element " + elementInfo, e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }


    }

    /**
     * Rename element
     *
     * {
     * 	 "bucketName" : bucket_name,       // container's parent bucket
     * 	 "containerName": container_name,          // the container to be manipulated
     * 	 "elementName": application.txt, //old element name
     * 	 "renameTo":"terms-service.txt", // new element name
     * 	}
     *
     * @param elementInfo
     * @throws ZOSException
     */
    public void renameElement(JSONObject elementInfo) throws ZOSException {
        // Works on the container found by name. The new name must be valid and unused and the old
        // one present before the wrapper renames the element by bucket and container name.
        String bucketName = elementInfo.optString("bucketName");
        String containerName = elementInfo.optString("containerName");
        String oldElementName = elementInfo.optString("elementName");
        String newElementName = elementInfo.optString("renameTo");
        if (Strings.isNullOrEmpty(oldElementName)) {
            throw new ZOSException("Element name is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        if (!objectService.isValidKeyName(newElementName)){
            throw new ZOSException("new element name contains one or more invalid characters", ZOSException.ErrorCode.INVALID_ELEMENT_NAME);
        }
        if (Strings.isNullOrEmpty(containerName)) {
            throw new ZOSException("Container name is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        ZOSContainer container = null;
        try {
            container = containerService.lookupByName(containerName, bucket);
        } catch (StratusException e) {
            throw new ZOSException(e);
        }

        if (container == null) {
            throw new ZOSException("No such container exists", ZOSException.ErrorCode.BUCKET_NOT_FOUND);
        }

        if (Strings.isNullOrEmpty(newElementName)) {
            throw new ZOSException("Replacing name for the element is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        try {
            // A name clash is raised as StratusException inside the try, so it reaches the caller
            // as PERSISTENCE_ERROR rather than a conflict code.
            ZOSElement elementName = elementService.getElement(container, newElementName);
            if (elementName != null) {
                throw new StratusException(String.format("Cannot rename element, element by the name [%s] already exists", newElementName));
            }
        } catch (Exception e) {
            throw new ZOSException("Exception occured while renaming element", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
        try {
            if (elementService.getElement(container, oldElementName) == null) {
                throw new ZOSException("Element not found", ZOSException.ErrorCode.ELEMENT_NOT_FOUND);
            }
        } catch (StratusException e) {
            throw new ZOSException(e);
        }
        if (Strings.isNullOrEmpty(bucketName)) {
            throw new ZOSException("Bucket name is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        try {
            ContainerElementTxnWrapper txnWrapper = ComponentRegistry.resolve(ContainerElementTxnWrapper.class);
            txnWrapper.renameContainerElement(bucket, oldElementName, newElementName, containerName);
        } catch (StratusException e) {
            throw new ZOSException("Exception occured while renaming element", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    /**
     * Shared builder for add, update and replace. ADD needs the name free, while UPDATE and
     * REPLACE need it taken. REPLACE reuses the stored element and its id; the others build a new
     * element with new resource, version and sequence ids. Encryption, compression, replication,
     * content and TTL rules match createObject, keyed on the container's encryption settings.
     */
    private ZOSElement addElement(ZOSBucket bucket, JSONObject elementInfo, String elementName, ZOSContainer container ,ElementOperation operation , boolean includeStreamToWrite) throws ZOSException {

        ZOSElement existingElement = null;

        try {
            existingElement = elementService.getElement(container, elementName);
        } catch (StratusException e) {
            throw new ZOSException(e);
        }

        if (existingElement != null && operation == ElementOperation.ADD_ELEMENT) {
            throw new ZOSException("Element already exists", ZOSException.ErrorCode.ELEMENT_ALREADY_EXISTS);
        }

        if ((existingElement == null) && (operation == ElementOperation.UPDATE_ELEMENT || operation == ElementOperation.REPLACE_ELEMENT)) {
            throw new ZOSException("Element not found", ZOSException.ErrorCode.ELEMENT_NOT_FOUND);
        }

        ZOSElement element = null;

        if(operation != ElementOperation.REPLACE_ELEMENT) {
            element = new ZOSElement(elementName);
            element.setCreatedAt(System.currentTimeMillis());
            element.setResourceId(UIDService.monotonicID());
            element.setVersionId(UIDService.monotonicID().toLowerCase());
        } else {
            try {
                // The element is read again from the container and marked for overwrite with a
                // fresh updatedAt.
                element = elementService.getElement( container, elementName);
	        element.setUpdatedAt(System.currentTimeMillis());
                element.setOverwrite(true);
            } catch (StratusException st) {
                throw new ZOSException(st);
            }
        }

        // Owner rule as elsewhere: the owner field, else the session user's zuid, else "NA", which
        // stores numeric owner 0.
        String uploadedBy = elementInfo.optString("owner",null);

        if (uploadedBy == null) {
            if(AuthManager.getInstance().isUserSessionInvolved()) {
                uploadedBy = AuthManager.getInstance().getCurrentUser().getZuid();
            } else {
                uploadedBy = "NA";
            }
        }

        element.setOwner(parseLong(uploadedBy).orElse(0L));
        element.setUploadedBy(uploadedBy);

        if (configurationService.isEARConfigured()) {
            long encryptionId = elementInfo.has("encryptionId") ? elementInfo.getLong("encryptionId") : -1L;
            String clientProvidedEncryptionKey = elementInfo.has("encryptionCSK") ? elementInfo.getString("encryptionCSK") : null;

            if (encryptionId != -1L && clientProvidedEncryptionKey != null) {
                throw new ZOSException("Only provide a single encryption id", ZOSException.ErrorCode.FILE_ENCRYPTION_ERROR);
            }

            if (encryptionId != -1L) { // user is passing encryption id
                LOG.info("Encryption ID found");
                element.defaultEncryption(encryptionId);
            } else if (clientProvidedEncryptionKey != null) { // user is passing csk
                LOG.info("Encryption CSK found");
                element.cskEncryption(clientProvidedEncryptionKey);
            } else if (container.isDefaultEncryptionEnabled()) { // encrypt by default
                String dataspaceId;
                if (container.getDataspaceId() != null) {
                    dataspaceId = container.getDataspaceId();
                } else {
                    dataspaceId = getCurrentDataspaceId()
                            .orElseThrow(() -> new ZOSException(
                                    "unable to detect dataspaceId for encryption :: 'encryptionId' is required in elementInfo",
                                    ZOSException.ErrorCode.INVALID_PARAMS));
                }
                LOG.info("Default encryption enabled for container :: using current dataspace ID as encryption ID");
                long encryptionID = Long.parseLong(dataspaceId);
                element.defaultEncryption(encryptionID);
            } else {
                LOG.warning("No Encryption ID or CSK provided :: Skipping encryption");
                element.noEncryption();
            }
        } else {
            LOG.info("Encryption service is disabled :: Skipping encryption key checks");
            element.noEncryption();
        }

        // Compression is on unless "compress" is false. When it is off, the type is NONE, also on
        // a replaced element that was stored compressed.
        boolean compress = elementInfo.has("compress") ? elementInfo.getBoolean("compress") : true;
        // In the example JSON above, leaving out compress gives a GZIP element and compress false
        // gives type NONE.
        element.setCompressed(compress);

        element.setCompressionType(compress ? CompressionType.GZIP : CompressionType.NONE);

        // The count is narrowed to short, as for objects, so it should fit in 16 bits.
        int replicationCount = elementInfo.has("replicationCount") ? elementInfo.getInt("replicationCount") : DEFAULT_REPLICATION_COUNT;
        element.setReplicationCount((short) replicationCount);

        boolean drWrite = elementInfo.has("drwrite") ? elementInfo.getBoolean("drwrite") : true;
        element.setRemoteWrite(drWrite);

        String contentType = elementInfo.has("contentType") ? elementInfo.getString("contentType") : "application/octet-stream";
        element.setContentType(contentType);

        long contentLength = elementInfo.has("contentLength") ? elementInfo.getLong("contentLength") : DEFAULT_CONTENT_LENGTH;
        element.setSize(contentLength);

        // Absent means -1 and no TTL. Below 60 fails; otherwise the epoch second now plus ttl is
        // stored, for example 1000 + 700 = 1700.
        long ttl = elementInfo.has("ttl") ? elementInfo.getInt("ttl") : -1L;
        if (ttl > -1L) {
            if (ttl < MIN_TTL_SECONDS) {
                throw new ZOSException(String.format("ttl value should be greater than %d ", MIN_TTL_SECONDS), ZOSException.ErrorCode.INVALID_TTL_VALUE);
            }
            ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
            ZonedDateTime deletableDate = zdt.plusSeconds(ttl);
            long deleteEpoch = deletableDate.toEpochSecond();
            element.setTtl(deleteEpoch);
        }
        // The element takes the container's bucket id and name, and a random partition from the
        // bucket whenever a bucket is given.
        element.setBucketId(container.getBucketId());
        element.setContainerName(container.getContainerName());
        element.setContainer(container);

        if (bucket != null) {
            element.setPartitionId(bucket.getRandomPartitionID());
        }

        try {
            // REPLACE keeps the stored element id, so only ADD and UPDATE draw a new one from the
            // sequence.
            if (operation != ElementOperation.REPLACE_ELEMENT) {
                Long elementId = elementService.generateId();
                if (elementId == null) {
                    throw new ZOSException("Unable to generate sequence Id", ZOSException.ErrorCode.SDK_INTERNAL_ERROR);
                }
                element.setElementId(elementId);
            }

            // Without a stream the element is returned before its bucket is set and before any
            // storage call.
            if(!includeStreamToWrite) {
                return element;
            }

            element.setBucket(bucket);
            // The operation is passed to the DFS service along with the client type choice, and
            // store then opens the stream the caller writes to.
            StorageService storageService = this.getStoreForWrite(elementInfo, element, operation);
            final ZOSOutputStream out = storageService.store(configurationService.getEarRefreshToken());
            element.setElementData(out);
        } catch (StorageException e) {
            checkRateLimitException(e.getErrorCode(), "Rate limit exceeded while adding element in the container");
            throw new ZOSException(e);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while creating dfs element", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
        return element;
    }

    /**
     * A positive enterpriseClientType selects that DFS client type. Otherwise the constructor form
     * with true is used, in both cases together with the operation.
     */
    private StorageService getStoreForWrite(JSONObject elementInfo, ZOSElement element, ElementOperation operation) throws StorageException {
        int enterpriseClientType = elementInfo.has("enterpriseClientType") ? elementInfo.getInt("enterpriseClientType") : -1;
        if(enterpriseClientType  > 0) {
            return new DfsService(element, configurationService.getServiceId(), ClientType.getClientType(enterpriseClientType), operation);
        }
        return new DfsService(element, configurationService.getServiceId(), true, operation);
    }

    /**
     * A decryptionId of -1 and a null key mean none was given. A non-empty containerVersion picks
     * the version lookup, as in the other element calls.
     */
    @Deprecated
    public ZOSElement getElement(JSONObject elementInfo) throws ZOSException {
        String containerVersion = elementInfo.has("containerVersion") ? elementInfo.getString("containerVersion") : "";
        long decryptionId = elementInfo.has("decryptionId") ? elementInfo.getLong("decryptionId") : -1L;
        String decryptionCSK = elementInfo.has("decryptionCSK") ? elementInfo.getString("decryptionCSK") : null;

        try {
            ZOSContainer container = this.getContainerObject(elementInfo, !Strings.isNullOrEmpty(containerVersion));
            ZOSElement element = this.validateAndFindElement(container, elementInfo);
            this.setContentStreamForElement(element, container, decryptionId, decryptionCSK);
            return element;
        } catch (StratusException e) {
            throw new ZOSException(e);
        }
    }




    /**
     * Always looks the container up by name and version, with the version passed as given in the
     * params.
     */
    public ZOSElement getElement(GetElementParams elementParams) throws ZOSException{

        String bucketName = elementParams.getBucketName();
        String containerName = elementParams.getContainerName();
        String containerVersion = elementParams.getContainerVersion();

        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try{
            ZOSContainer container = containerService.lookupByNameAndVersion(containerName, containerVersion, bucket);
            if(container == null) 
                throw new ZOSException("No such container exists", ZOSException.ErrorCode.CONTAINER_NOT_FOUND);

            ZOSElement element = elementService.getElement(container, elementParams.getElementName());
            if(element == null)
                throw new ZOSException("No such element exists", ZOSException.ErrorCode.ELEMENT_NOT_FOUND);
            setContentStreamForElement(element, container, elementParams.getDecryptionId(), elementParams.getDecryptionCSK());
            return element;
        }catch (StratusException e) {
            throw new ZOSException(e);
        }
    }

    /**
     * Returns the element record without opening its content or fetching decryption keys.
     */
    public ZOSElement headElement(JSONObject elementInfo) throws ZOSException {

        ZOSElement element = null;

        String elementName = elementInfo.has("elementName") ? elementInfo.getString("elementName") : "";

        if(Strings.isNullOrEmpty(elementName)){
            throw new ZOSException("Element name is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        String containerVersion = elementInfo.has("containerVersion") ? elementInfo.getString("containerVersion") : "";

        try {
            ZOSContainer container = getContainerObject(elementInfo, !Strings.isNullOrEmpty(containerVersion));

            element = elementService.getElement(container, elementName);
            if(element == null) {
                throw new ZOSException("No such element exists", ZOSException.ErrorCode.ELEMENT_NOT_FOUND);
            }

            return element;
        } catch (StratusException e) {
            throw new ZOSException(e);
        }
    }

    /**
     * Opens a content stream for every element of the container and joins them into one
     * SequenceInputStream, in the order given by the optional order provider or else the list
     * order. The same decryption id and key are applied to every element.
     */
    public InputStream getAllElementContent(GetAllElementsContentParams getAllElementsContentParams) throws ZOSException{

        List<ZOSInputStream> inputStreams = new ArrayList<>();

        JSONObject containerInfo = new JSONObject();
        containerInfo.put("bucketName", getAllElementsContentParams.getBucketName());
        containerInfo.put("containerName", getAllElementsContentParams.getContainerName());
        containerInfo.put("containerVersion", getAllElementsContentParams.getContainerVersion());

        ZOSContainer container = getContainer(containerInfo);
        try {
            List<ZOSElement> elements = elementService.getElements(container);
            setContentStreamForElements(container, elements, getAllElementsContentParams.getDecryptionId(), getAllElementsContentParams.getDecryptionCSK());

            // container.getElements() is the list that setContentStreamForElements stored, so the
            // provider reorders elements that already have streams.
            inputStreams = (getAllElementsContentParams.getOrderProvider() != null
                    ? getAllElementsContentParams.getOrderProvider().apply(container.getElements())
                    : container.getElements())
                    .stream()
                    .map(ZOSElement::getElementContent)
                    .collect(Collectors.toList());

        } catch (StratusException e) {
            throw new ZOSException(e);
        }
        // SequenceInputStream reads each stream to its end and closes it before moving on, and
        // closing the result closes the streams not yet read.
        return new SequenceInputStream(Collections.enumeration(inputStreams));
    }

    /**
     * Reads every element of one container version in list order, decrypting and unzipping each,
     * and writes their concatenation as one object. In an unversioned bucket an existing key is
     * overwritten only when allowed. The object gets the bucket's default encryption, the
     * requested compression, TTL and owner, and optionally the container metadata.
     */
    public ZOSObject combineAllElements(CombineAllElementsParams combineInfo) throws ZOSException{


        ZOSOutputStream out = null;
        ZOSInputStream inputStream = null;
        JSONObject containerMetadata = new JSONObject();

        // The object key is checked before the bucket lookup, so a bad key fails even for an
        // unknown bucket.
        if (!objectService.isValidKeyName(combineInfo.getObjectKey()))
            throw new ZOSException("Key name contains one or more invalid characters", ZOSException.ErrorCode.INVALID_KEY);

        ZOSBucket bucket = validateAndFindBucket(combineInfo.getBucketName());

        try {
            ZOSContainer container = containerService.lookupByNameAndVersion(combineInfo.getContainerName(), combineInfo.getContainerVersion(), bucket);
            if(container == null)
                throw new ZOSException("No such container found", ZOSException.ErrorCode.CONTAINER_NOT_FOUND);

            List<ZOSElement> elements;
            List<ZOSInputStream> inputStreams = new ArrayList<>();
            elements = elementService.getElements(container);
            // Decryption comes from the request's providers: an id provider for SSE_ZOS, falling
            // back to the current org's id when the container has default encryption, and a key
            // provider for SSE_C.
            for(int i = 0;i < elements.size();i++){
                ZOSElement element = elements.get(i);
                if(element.isEncrypted()){

                    if(!configurationService.isEARConfigured())
                        throw new ZOSException("trying to fetch an encrypted element, but no encryption agent is running to decrypt the file", ZOSException.ErrorCode.ENCRYPTION_SERVICE_ERROR);
                    LOG.info("element in container encrypted using the CSK");

                    if(element.getEncryptionType() == EncryptionType.SSE_ZOS){
                        Optional<Long> decryptionIdOptional = getDecryptionIdForElement(combineInfo.getDecryptionIdProvider(), element, container);
                        long decryptionId = decryptionIdOptional.orElseThrow(() -> new ZOSException("unable to obtain a decryptionId for decryption :: 'decryptionIdProvider' is required in CombineAllElementsParams", ZOSException.ErrorCode.INVALID_PARAMS));
                        element.setUseCSKForEncryption(false);
                        element.setEncryptionId(decryptionId);
                    }else if(element.getEncryptionType() == EncryptionType.SSE_C){
                        Optional<String> decryptionCskOptional = getProvidedDecryptionCsk(combineInfo.getDecryptionCskProvider(),element);
                        String decryptionCsk = decryptionCskOptional.orElseThrow(() -> new ZOSException("Error decrypting file :: Invalid decryption key", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED));
                        element.setUseCSKForEncryption(true);
                        element.setCustomerSuppliedEncryptionKey(decryptionCsk);
                    }
                }
                StorageService storageService = new DfsService(element, configurationService.getServiceId());                
                ZOSInputStream elementStream = storageService.fetch(configurationService.getEarRefreshToken());
                // Compressed elements are unzipped so the joined content is plain data before the
                // object's own compression is applied.
                if(element.isCompressed()){
                    inputStreams.add(new ZOSInputStream(new GZIPInputStream(elementStream), false));
                }
                else{
                    inputStreams.add(elementStream);
                }
            }
            InputStream allElementsContent = new SequenceInputStream(Collections.enumeration(inputStreams));
            inputStream = new ZOSInputStream(allElementsContent);
            ZOSObject object = new ZOSObject();

            // Versioned buckets skip the clash check and always get a new record.
            if (!bucket.isVersioned()) {
                ZOSObject existingObject = objectService.find(bucket, combineInfo.getObjectKey(), null);
                if (existingObject != null) {
                    if (!combineInfo.isOverwrite()) {
                        throw new ZOSException("Key already exists in bucket", ZOSException.ErrorCode.KEY_CONFLICT);
                    }
                    object = existingObject;
                    object.setOverwrite(true);
                    object.setUpdatedAt(System.currentTimeMillis());
                    // The old length would be checked against the joined content on close.
                    object.setContentLength(DEFAULT_CONTENT_LENGTH);
                }
            }

            // Only the bucket's default encryption is applied here; the request carries no
            // explicit encryption id for the object.
            if (bucket.isDefaultEncryptionEnabled()) {
                String dataspaceId;
                if(bucket.getDataspaceId()!=null){
                    dataspaceId = bucket.getDataspaceId();
                }
                else{
                    Optional<String> encryptionIdOptional = getCurrentDataspaceId();
                    dataspaceId = encryptionIdOptional.orElseThrow(() -> new ZOSException("unable to detect dataspaceId for encryption :: 'encryptionId' is required in CombineAllElementsParams", ZOSException.ErrorCode.INVALID_PARAMS));
                }
                object.defaultEncryption(Long.parseLong(dataspaceId));
            }

            // With compress false the compression type is left as it was on the record rather than
            // set here.
            object.setCompressed(combineInfo.isCompress());
            if (combineInfo.isCompress())
                object.setCompressionType(CompressionType.GZIP);

            if(combineInfo.isRetrieveContainerMetadata()) {

                containerMetadata = containerService.getMetadataByContainerId(container.getContainerId());
                // Container metadata becomes a "key=value;" string, so {"a":1} is stored as
                // "a=1;".
                object.setObjectUserMetadata(convertContainerMetadataToObjectMetadata(containerMetadata));
            }

            object.setKey(combineInfo.getObjectKey());
            // A version id is generated even in an unversioned bucket.
            object.setVersion(UIDService.monotonicID().toLowerCase());
            object.setBucket(bucket);

            // An overwritten record keeps its id; a new one takes the next sequence id.
            if (!object.isOverwrite()) {
                object.setId(objectService.generateId());
            }

            object.setCreatedAt(Temporals.currentTimestamp());
            object.setUploadedAt(System.currentTimeMillis());
            object.setResourceId(UIDService.monotonicID());
            object.setPartitionId(bucket.getRandomPartitionID());

            //Calculating TTL
            if(combineInfo.getTtl() != -1L) {
                // A getTtl of -1 means no TTL; any other value below 60 is refused.
                if (combineInfo.getTtl() < MIN_TTL_SECONDS)
                    throw new ZOSException(String.format("ttl value should be greater than %d ", MIN_TTL_SECONDS), ZOSException.ErrorCode.INVALID_TTL_VALUE);

                ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
                ZonedDateTime deletableDate = zdt.plusSeconds(combineInfo.getTtl());
                long deleteEpoch = deletableDate.toEpochSecond();
                object.setTtl(deleteEpoch);
            }

            // Owner rule as elsewhere: the given owner, else the session user's zuid, else "NA",
            // which stores numeric owner 0.
            String uploadedBy = combineInfo.getOwner();
            if(uploadedBy == null) {
                if(AuthManager.getInstance().isUserSessionInvolved())
                    uploadedBy = AuthManager.getInstance().getCurrentUser().getZuid();
                else
                    uploadedBy = "NA";
            }
            object.setUploadedBy(uploadedBy);
            object.setOwner(parseLong(uploadedBy).orElse(0L));

            // getStoreForWrite reads only enterpriseClientType from its JSON, so this small object
            // is all it needs.
            JSONObject objectInfo = new JSONObject();
            if(combineInfo.getEnterpriseClientType() != -1)
                objectInfo.put("enterpriseClientType", combineInfo.getEnterpriseClientType());
            StorageService storageService = getStoreForWrite(objectInfo, object);
            storageService.setUserMetadata(object.getObjectUserMetadata(), false);
            out = storageService.store(configurationService.getEarRefreshToken());
            // Copies in 8 KB chunks, pulling each element stream in turn through the sequence.
            copy(inputStream, out);
            // Closed here, where the write is checked and saved, so a failure reaches the caller.
            out.close();
            out = null;
            return object;
        }catch (IOException e) {
            throw new ZOSException("Error occured while writing object", ZOSException.ErrorCode.PERSISTENCE_ERROR);
        } catch (StorageException e) {
            checkRateLimitException(e.getErrorCode(), "Rate limit exceeded while combining all elements");
            throw new ZOSException(e);
        } catch (StratusException e) {
            throw new ZOSException(e);
        }finally {
            // The output, still open here only when the write failed, is closed first, so the
            // written object is finished before the source streams (and through them each element
            // stream) are released.
            try {
                if(out != null) {
                    out.close();
                }
                if(inputStream != null) {
                    inputStream.close();
                }
            }catch (IOException e){
                LOG.info("cannot close streams" + e.getStackTrace().toString());
            }
        }
    }

    /**
     * Copies until read returns -1, in 8192-byte chunks. Neither stream is closed or flushed here;
     * the caller owns both.
     */
    void copy(InputStream source, OutputStream target) throws IOException {
        byte[] buf = new byte[8192];
        int length;
        while ((length = source.read(buf)) != -1) {
            target.write(buf, 0, length);
        }
    }

    /**
     * Signs "bucketName/objectKey" with the service name and the configured client secret key; for
     * bucket "docs" and key "a.txt" the signed text is "docs/a.txt".
     */
    public String doSign(ZOSBucket bucket, String objectKey)  throws ZOSException{
        final String signatureContent = new StringBuilder().append(bucket.getName()).append("/").append(objectKey).toString();

        try {
            return SignatureUtils.sign(configurationService.getServiceName(), signatureContent, configurationService.getClientSecretKey());
        } catch (SignatureException e) {
            throw new ZOSException(e);
        }
    }

    /**
     * Signs the bucket name alone with the same service name and key.
     */
    public String doSign(ZOSBucket bucket)  throws ZOSException{
        try {
            return SignatureUtils.sign(configurationService.getServiceName(), bucket.getName(), configurationService.getClientSecretKey());
        } catch (SignatureException e) {
            throw new ZOSException(e);
        }
    }

    /**
     * Create a pre-signed signature for a bucket.
     *
     * @param bucket
     * @param expirySeconds
     * @param headers
     * @return signature
     * @throws ZOSException
     */
    public String doSign(ZOSBucket bucket, int expirySeconds, LinkedHashMap<String, String> headers) throws ZOSException {

        // The expiry is checked first. SignerV1 then signs the bucket name with the current time,
        // the expiry and the headers, which the LinkedHashMap keeps in insertion order.
        try {
            validateSignatureExpiryTime(expirySeconds);
            SignerV1 signatureUtils = new SignerV1(bucket.getName(), System.currentTimeMillis(), expirySeconds, headers);
            return signatureUtils.doSign(configurationService.getServiceName(), configurationService.getClientSecretKey());
        } catch (SignatureException e) {
            throw new ZOSException(e);
        }
    }

    /**
     * Create a pre-signed signature for an object key in a bucket.
     *
     * @param bucket
     * @param expirySeconds
     * @param headers
     * @return signature
     * @throws ZOSException
     */
    public String doSign(ZOSBucket bucket, String objectKey, int expirySeconds, LinkedHashMap<String, String> headers) throws ZOSException {
        try {
            validateSignatureExpiryTime(expirySeconds);
            // SignerV2 takes the object key in addition to the bucket name, time, expiry and
            // headers.
            SignerV2 signatureUtils = new SignerV2(bucket.getName(), objectKey, System.currentTimeMillis(), expirySeconds, headers);
            return signatureUtils.doSign(configurationService.getServiceName(), configurationService.getClientSecretKey());
        } catch (SignatureException e) {
            throw new ZOSException(e);
        }
    }

    /***
     * Create a pre-signed signature with payload.
     * @param bucket
     * @param expirySeconds
     * @param headers
     * @param jsonPayload
     * @return signature
     * @throws ZOSException
     */
    public String doSign(ZOSBucket bucket, int expirySeconds, LinkedHashMap<String, String> headers, JSONObject jsonPayload) throws ZOSException {
        try {
            validateSignatureExpiryTime(expirySeconds);
            // The payload is reparsed and rewritten compactly, so whitespace in the JSON text does
            // not change the signature. A parse error becomes an unchecked RuntimeException.
            String payload = minify(jsonPayload.toString());
            SignerV1 signatureUtils = new SignerV1(bucket.getName(), System.currentTimeMillis(), expirySeconds, headers, payload);
            return signatureUtils.doSign(configurationService.getServiceName(), configurationService.getClientSecretKey());
        } catch (SignatureException e) {
            throw new ZOSException(e);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Expiry may be at most getPreSignedUrlMaxExpiryDays days; with 7 days, 604800 seconds passes
     * and 604801 fails. Both limits come from the same now, so the test is seconds against days
     * times 86400, and zero or negative values pass.
     */
    private void validateSignatureExpiryTime(int expiryInSeconds) throws ZOSException {
        int maxExpiryDays = this.configurationService.getPreSignedUrlMaxExpiryDays();

        Instant now = Instant.now();
        Instant maxAllowedExpiry = now.plus(maxExpiryDays, ChronoUnit.DAYS);

        Instant givenExpiry = now.plus(expiryInSeconds, ChronoUnit.SECONDS);

        if (givenExpiry.isAfter(maxAllowedExpiry)) {
            throw new ZOSException(String.format("Expiry cannot be greater than {%s} days", maxExpiryDays) , ZOSException.ErrorCode.INVALID_PARAMS);
        }
    }

    /**
     * Opens the content of an object record the caller already holds, setting decryption keys from
     * jsonPayload. For SSE_ZOS the id falls back to the bucket's dataspace id, looked up again by
     * name when the in-memory bucket lacks one, rather than being refused.
     */
    public InputStream getObjectContent(ZOSObject object, JSONObject jsonPayload) throws ZOSException {

        String bucketName = object.getBucket().getName();
        String key = object.getKey();

        try {

            if(object.isEncrypted()) {
                // An encrypted object needs a payload to carry its keys, while an unencrypted one
                // may pass null.
                if(jsonPayload == null){
                    throw new ZOSException("Json payload is null", ZOSException.ErrorCode.NO_CONTENT);
                }

                if(!configurationService.isEARConfigured())
                    throw new ZOSException("trying to fetch an encrypted object, but no encryption agent is running to decrypt the file", ZOSException.ErrorCode.ENCRYPTION_SERVICE_ERROR);
                LOG.info("Object content encrypted");

                if(object.getEncryptionType() == EncryptionType.SSE_ZOS){
                    // A missing decryptionId defaults to -1, which triggers the dataspace fallback
                    // below.
                    long decryptionKey = jsonPayload.optLong("decryptionId", -1L);
                    if(decryptionKey == -1L){
                        if(Strings.hasValue(object.getBucket().getDataspaceId())){
                            decryptionKey = Long.parseLong(object.getBucket().getDataspaceId());
                        }
                        else{
                            ZOSBucket zosBucket = null;
                            try {
                                zosBucket = bucketService.lookupByName(bucketName);
                            } catch (StratusException stratusException) {
                                throw new ZOSException("unable to detect dataspaceId for decryption :: 'decryptionId' is required in elementInfo", ZOSException.ErrorCode.INVALID_PARAMS);
                            }
                            decryptionKey = Long.parseLong(zosBucket.getDataspaceId());
                        }
                    }
                    object.setUseCSKForEncryption(false);
                    object.setEncryptionId(decryptionKey);
                }else if(object.getEncryptionType() == EncryptionType.SSE_C){
                    // SSE_C requires decryptionCSK in the payload; there is no fallback key.
                    String clientDecryptionKey = jsonPayload.optString("decryptionCSK", null);
                    if(clientDecryptionKey == null)
                        throw new ZOSException("Error decrypting file :: Invalid decryption key", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
                    object.setUseCSKForEncryption(true);
                    object.setCustomerSuppliedEncryptionKey(clientDecryptionKey);
                }
            }
            // The storage service is built from the record as given, so any keys set above apply
            // to this fetch.
            StorageService storageService = new DfsStorageService(object , configurationService.getServiceId());

            ZOSInputStream rawInputStream = storageService.fetch(configurationService.getEarRefreshToken());

            InputStream contentInputStream = rawInputStream;
            // Only GZIP and DEFLATE are unwrapped; any other compression type is returned as
            // stored, even when decompress is true. With no payload or no flag, the content is
            // decompressed.
            if (jsonPayload == null || jsonPayload.optBoolean("decompress", true)) {
                switch (object.getCompressionType()){
                    case GZIP:
                        contentInputStream = new GZIPInputStream(rawInputStream);
                        break;
                    case DEFLATE:
                        contentInputStream = new InflaterInputStream(rawInputStream);
                        break;
                }
            }

            return contentInputStream;

        } catch (IOException e) {
            throw new ZOSException(e);
        } catch (StorageException e) {
            checkRateLimitException(e.getErrorCode(), "Rate limit exceeded while getting object content");
            if(e.getErrorCode() == StorageException.ErrorCode.DFS_ERROR) {
                throw new ZOSException(String.format("DFS error occurred while downloading file %s from bucket %s", key, bucketName), ZOSException.ErrorCode.NO_CONTENT);
            }
            throw new ZOSException(e);
        }
    }

    /**
     * Delegates to ZipElements, which writes the zip into os; I/O errors become ZOSException.
     */
    public void zipMultipleElements(ZipElementsPayload payload, OutputStream os) throws ZOSException {
        ZipElements zipElements = new ZipElements();
        try {
            zipElements.zipMultipleElements(payload, os);
        }catch (IOException e){
            throw new ZOSException(e);
        }
    }

    /**
     * @deprecated Use {@link #zipMultipleObjectsWithToken(ZipObjectsPayload, OutputStream)} instead.
     */
    @Deprecated
    public void zipMultipleObjects(ZipObjectsPayload payload, OutputStream os) throws ZOSException {
        // Delegates to ZipObjects, which writes the zip into os; I/O errors become ZOSException.
        ZipObjects zipObjects = new ZipObjects();
        try {
            zipObjects.zipMultipleObjects(payload, os);
        }catch (IOException e){
            throw new ZOSException(e);
        }
    }

    /**
     * Returns the summary from ZipMultipleObjects. Each listed failure, a ZOSException included,
     * is wrapped in a new ZOSException.
     */
    public ZipMultipleObjectsSummary zipMultipleObjectsWithToken(ZipObjectsPayload payload, OutputStream os) throws ZOSException {
        ZipMultipleObjects zipObjects = new ZipMultipleObjects();
        try {
            return zipObjects.zipMultipleObjectsWithToken(payload, os);
        }catch (ZOSException | IOException | CipherException | PersistenceException e){
            throw new ZOSException(e);
        }
    }

    /**
     * Resolved from the registry on each call rather than held in a field.
     */
    public PreviewEngineService getPreviewEngineService() {
        return ComponentRegistry.resolve(PreviewEngineService.class);
    }


    /**
     * Uses the current service org's zsoid as the dataspace id, and returns empty when no org is
     * bound to the current call.
     */
    private Optional<String> getCurrentDataspaceId() {
        ServiceOrg currentServiceOrg = IAMUtil.getCurrentServiceOrg();
        if(currentServiceOrg != null){
            return Optional.of(currentServiceOrg.getZsoid());
        }
        return Optional.empty();
    }

    /**
     * Parses a decimal long. null, "NA" and other non-numbers give empty, because Long.parseLong
     * throws NumberFormatException for all of them.
     */
    private static Optional<Long> parseLong(String string) {
        try {
            return Optional.of(Long.parseLong(string));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }




	/**
	 * Tries the provider first. Without a provided id it uses the current org's id, but only when
	 * the container has default encryption; otherwise it returns empty, which combineAllElements
	 * turns into INVALID_PARAMS.
	 */
	private Optional<Long> getDecryptionIdForElement(Function<ZOSElement, Long> provider, ZOSElement element, ZOSContainer zosContainer){
		Optional<Long> providedDecryptionId = getProvidedDecryptionId(provider, element);
		if (providedDecryptionId.isPresent()){
			return providedDecryptionId;
		}
		if (zosContainer.isDefaultEncryptionEnabled()){
			return getCurrentDataspaceId().map(Long::parseLong);
		}
		return Optional.empty();
	}

	/**
	 * A null provider and a null result from the provider both mean no id.
	 */
	private Optional<Long> getProvidedDecryptionId(Function<ZOSElement, Long> provider, ZOSElement element) {
		if (provider == null) {
			return Optional.empty();
		}
		Long decryptionId = provider.apply(element);
		return Optional.ofNullable(decryptionId);
	}

	/**
	 * A null provider and a null result from the provider both mean no customer key.
	 */
	private Optional<String> getProvidedDecryptionCsk(Function<ZOSElement, String> provider, ZOSElement element) {
		if (provider == null) {
			return Optional.empty();
		}
		String decryptionCsk = provider.apply(element);
		return Optional.ofNullable(decryptionCsk);
	}

	/**
	 * Every bucket-scoped method starts here. An empty name fails with INVALID_PARAMS and an
	 * unknown one with BUCKET_NOT_FOUND, while a lookup error is wrapped through new
	 * ZOSException(e).
	 */
	private ZOSBucket validateAndFindBucket(String bucketName) throws ZOSException {
		if (Strings.anyNullOrEmpty(bucketName)) {
			throw new ZOSException("Invalid bucket name provided", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		ZOSBucket bucket = null;
		try {
			bucket = bucketService.lookupByName(bucketName);
			if (bucket == null) {
				throw new ZOSException(String.format("%s bucket does not exist", bucketName), ZOSException.ErrorCode.BUCKET_NOT_FOUND);
			}
		} catch (StratusException e) {
			throw new ZOSException(e);
		}
		return bucket;
	}

	/**
	 * Reads elementName from the JSON and looks it up in the given container; an empty name is
	 * INVALID_PARAMS and a missing element ELEMENT_NOT_FOUND.
	 */
	private ZOSElement validateAndFindElement(ZOSContainer container, JSONObject elementInfo) throws ZOSException, StratusException {
		String elementName = elementInfo.has("elementName") ? elementInfo.getString("elementName") : "";
		if (Strings.isNullOrEmpty(elementName)) {
			throw new ZOSException("Element name is required", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		ZOSElement element = elementService.getElement(container, elementName);
		if (element == null) {
			throw new ZOSException("No such element exists", ZOSException.ErrorCode.ELEMENT_NOT_FOUND);
		}
		return element;
	}

	/**
	 * Joins entries as key=value; in the order keys() returns them, and an empty JSON gives "".
	 * For example, {"a":1,"b":"x"} gives "a=1;b=x;" when the keys come in that order.
	 */
	private String convertContainerMetadataToObjectMetadata(JSONObject containerMetadata) {
		Iterator<String> keys = containerMetadata.keys();
		String objectMetadata = "";
		while (keys.hasNext()) {
			String key = keys.next();
			objectMetadata += key + "=" + containerMetadata.get(key) + ";";
		}
		return objectMetadata;
    }

	/**
	 * Refuses a bucket whose default encryption is already off with BUCKET_ENCRYPTION_NOT_ENABLED,
	 * and returns true after a successful write.
	 */
	public boolean disableDefaultEncryptionInBucket(String bucketName) throws ZOSException {
		ZOSBucket bucket = validateAndFindBucket(bucketName);

		if (!bucket.isDefaultEncryptionEnabled()) {
			throw new ZOSException(String.format("Default encryption is not enabled on this [%s] bucket", bucketName), ZOSException.ErrorCode.BUCKET_ENCRYPTION_NOT_ENABLED);
		}
		try {
			bucketService.disableDefaultEncryption(bucket);
		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while persisting data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
		return true;
	}

	/**
	 * Applies the same decryption id and key to each element in turn, then stores the list on the
	 * container for getAllElementContent to read.
	 */
	private void setContentStreamForElements(ZOSContainer container, List<ZOSElement> elements, long decryptionId, String decryptionCSK) throws ZOSException {
		for (int i = 0; i < elements.size(); i++) {
			ZOSElement element = elements.get(i);
			setContentStreamForElement(element, container, decryptionId, decryptionCSK);
		}
        container.setElements(elements);
    }

	/**
	 * For SSE_ZOS it uses the given id unless that is -1. It then falls back to the container's
	 * dataspace id, or the current org's, when the container has default encryption; with neither,
	 * the element is fetched with no key set. SSE_C requires the client key.
	 */
	private void setContentStreamForElement(ZOSElement element, ZOSContainer container, long decryptionKey, String clientDecryptionKey) throws ZOSException {
		try {
			if (element.isEncrypted()) {
				if (!configurationService.isEARConfigured()) {
					throw new ZOSException("trying to fetch an encrypted element, but no encryption agent is running to decrypt the file", ZOSException.ErrorCode.ENCRYPTION_SERVICE_ERROR);
				}
				LOG.info("element content encrypted");
				if (element.getEncryptionType() == EncryptionType.SSE_ZOS) {
					if (decryptionKey != -1) {
						element.setUseCSKForEncryption(false);
						element.setEncryptionId(decryptionKey);
					} else if (container.isDefaultEncryptionEnabled()) {
						String dataspaceId;
						if (container.getDataspaceId() != null) {
							dataspaceId = container.getDataspaceId();
						} else {
							dataspaceId = getCurrentDataspaceId().orElseThrow(() -> new ZOSException("unable to detect dataspaceId for decryption :: 'decryptionId' is required in elementInfo", ZOSException.ErrorCode.INVALID_PARAMS));
						}
						element.setUseCSKForEncryption(false);
						element.setEncryptionId(Long.parseLong(dataspaceId));
					}
				} else if(element.getEncryptionType() == EncryptionType.SSE_C) {
					if (clientDecryptionKey == null) {
						throw new ZOSException("Error decrypting file :: Invalid decryption key", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
					}
					element.setUseCSKForEncryption(true);
					element.setCustomerSuppliedEncryptionKey(clientDecryptionKey);
				}
			}
			// The container is attached before DfsService is built from the element.
			element.setContainer(container);
			StorageService storageService = new DfsService(element, configurationService.getServiceId());
			ZOSInputStream inputStream = storageService.fetch(configurationService.getEarRefreshToken());
			// A null stream from fetch leaves the element without content; compressed content is
			// wrapped in a GZIPInputStream.
			if (inputStream != null) {
				if (element.isCompressed()) {
					element.setElementContent(new ZOSInputStream(new GZIPInputStream(inputStream), false));
				} else {
					element.setElementContent(inputStream);
				}
			}
		} catch (IOException e) {
			throw new ZOSException("Exception during fetching content from container " + container.getContainerName(), e, ZOSException.ErrorCode.CONTENT_FETCH_ERROR);
		} catch (StorageException e) {
			checkRateLimitException(e.getErrorCode(), "Rate limit exceeded while getting container elements");
			throw new ZOSException(e);
		}
	}

    /**
     * Turns RATE_LIMIT_EXCEEDED into the matching ZOSException code and returns normally for every
     * other code, leaving the caller to map it.
     */
    private static void checkRateLimitException(StorageException.ErrorCode errorCode, String message) throws ZOSException {
        if (errorCode == StorageException.ErrorCode.RATE_LIMIT_EXCEEDED) {
			throw new ZOSException(message, ZOSException.ErrorCode.RATE_LIMIT_EXCEEDED);
		}
    }

    /**
     * Reverses the token built by listObjects, whose fields 0 to 8 are bucket, next start,
     * beforeEpochMilli, prefix, sortBy, afterEpochMilli, contains, the ascending flag and
     * retrieveMetadata. Filters repeated in the request must match the saved ones. The saved
     * values then form the next query, with numberOfKeys taken from the new request, so the page
     * size may change between pages.
     */
    private ListObjectsParams parseContinuationToken(ZOSBucket bucket,
													 ListObjectsParams listObjectsParams) throws CipherException, ZOSException {

		ListObjectsParams nextSetOfObjects = null;
		String decodedToken = Ciphers.deobfuscate(listObjectsParams.getContinuationToken(),
				bucket.getGuid(), bucket.getName());
		List<String> tokens = Strings.tokenizer(decodedToken, ':');
		// A token with fewer than nine fields, or one made for another bucket, is refused with
		// INVALID_PARAMS.
		if (tokens.size() < 9 || !tokens.get(0).equals(bucket.getName())) {
			LOG.severe("continuationToken format is invalid");
			throw new ZOSException("Invalid continuation token passed", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		//beforeEpochMilli check
		String prevBeforeEpochMilli = tokens.get(2);
		long beforeEpochMilliInRequest = listObjectsParams.getBeforeEpochMilli();
		// 0 in the request means the cutoff was not given again, so any saved cutoff is accepted;
		// a different non-zero value fails.
		if (beforeEpochMilliInRequest != 0
				&& !prevBeforeEpochMilli.equalsIgnoreCase(String.valueOf(beforeEpochMilliInRequest))) {
			throw new ZOSException("Invalid continuation token passed", ZOSException.ErrorCode.INVALID_TIME_RANGE_IN_CONTINUATION_TOKEN);
		}
		//prefix check
		String prevPrefix = URLDecoder.decode(tokens.get(3), StandardCharsets.UTF_8);
		// An empty prefix in the request accepts the saved one. The prefix compares exactly, while
		// contains below ignores case.
		if (!listObjectsParams.getPrefix().isEmpty() && !prevPrefix.equals(listObjectsParams.getPrefix())) {
			throw new ZOSException("Invalid continuation token passed", ZOSException.ErrorCode.INVALID_PREFIX_IN_CONTINUATION_TOKEN);
		}
		//sortBy check
		String prevSortBy = tokens.get(4);
		// sortBy has no not-given value here, so the request must always name the same criterion
		// as the token.
		if (!prevSortBy.equalsIgnoreCase(listObjectsParams.getSortBy().name())) {
			throw new ZOSException("Invalid continuation token passed", ZOSException.ErrorCode.INVALID_SORT_CRITERIA_IN_CONTINUATION_TOKEN);
		}
		//afterEpochMilli check
		String preAfterEpochMilli = tokens.get(5);
		if (listObjectsParams.getAfterEpochMilli() != 0
				&& !preAfterEpochMilli.equalsIgnoreCase(String.valueOf(listObjectsParams.getAfterEpochMilli()))) {
			throw new ZOSException("Invalid continuation token passed", ZOSException.ErrorCode.INVALID_TIME_RANGE_IN_CONTINUATION_TOKEN);
		}
		//contains check
		String prevContains = URLDecoder.decode(tokens.get(6), StandardCharsets.UTF_8);
		if (!listObjectsParams.getContains().isEmpty()
				&& !prevContains.equalsIgnoreCase(listObjectsParams.getContains())) {
			throw new ZOSException("Invalid continuation token passed", ZOSException.ErrorCode.INVALID_CONTAINS_CRITERIA_IN_CONTINUATION_TOKEN);
		}

		String sortOrder = tokens.get(7);
		// The sort order and metadata flags are booleans with no not-given value, so the request
		// must repeat them exactly.
		if (listObjectsParams.isAscendingSort() != Boolean.parseBoolean(sortOrder)) {
			throw new ZOSException("Invalid continuation token passed", ZOSException.ErrorCode.INVALID_SORT_ORDER_IN_CONTINUATION_TOKEN);
		}

		String retrieveMeta = tokens.get(8);
		if (listObjectsParams.isRetrieveMetadata() != Boolean.parseBoolean(retrieveMeta)) {
			throw new ZOSException("Invalid continuation token passed", ZOSException.ErrorCode.RETRIEVE_METADATA_CRITERIA_MISMATCH);
		}
		// The start index, both time bounds and the filters come from the token; only the page
		// size comes from the new request.
		nextSetOfObjects = ListObjectsParams.builder()
				.withBucketName(tokens.get(0))
				.withPrefix(prevPrefix)
				.withSortBy(SortCriterion.valueOf(prevSortBy))
				.setContains(prevContains)
				.setAfterEpochMilli(Long.parseLong(preAfterEpochMilli))
				.setBeforeEpochMilli(Long.parseLong(prevBeforeEpochMilli))
				.setStartAt(Integer.parseInt(tokens.get(1)))
				.setNumberOfKeys(listObjectsParams.getNumberOfKeys())
				.isAscendingSort(Boolean.parseBoolean(sortOrder))
				.setRetrieveMetadata(Boolean.parseBoolean(retrieveMeta))
				.build();

		return nextSetOfObjects;
	}

	/**
	 * Any 2xx code counts as success, for example 204; 302 or 409 does not.
	 */
	private boolean isSuccessStatus(int statusCode) {
		return statusCode >= 200 && statusCode <= 299;
	}

	/**
	 * Throws with the caller's chosen error code when ZOSObjectKeyNameValidator rejects the name.
	 */
	private void validateKeyName(String keyName, ZOSException.ErrorCode errorCode) throws ZOSException {
		if (!ZOSObjectKeyNameValidator.isValid(keyName)) {
			throw new ZOSException("Invalid key name passed", errorCode);
		}
	}

    /**
     * "*" means every version. Otherwise every version is removed only when the container has
     * exactly one, so "" on a three-version container removes just the one looked up.
     */
    private boolean isRemoveAllVersions(ZOSContainer container, String containerVersion) throws StratusException {
		return containerVersion.equals("*") || containerService.getContainerVersionCount(container) == 1;
	}

	/**
	 * A version lookup is made only for a real version id: "v1" gives true, while "", "top", "TOP"
	 * and "*" give false.
	 */
	private boolean isLookUpByVersion(String containerVersion) {
		return Strings.hasLength(containerVersion) && !containerVersion.equalsIgnoreCase("Top") && !containerVersion.equals("*");
	}

	/**
	 * Unversioned buckets always purge every version; otherwise the rule is the same as
	 * isRemoveAllVersions.
	 */
	private boolean shouldRemoveAllVersions(ZOSBucket bucket, ZOSContainer container, String containerVersion) throws StratusException {
		if (!bucket.isVersioned()) {
			return true;
		}
		return containerVersion.equals("*") || containerService.getContainerVersionCount(container) == 1;
	}

	/**
	 * Parses the text and writes it back with Jackson's compact output, so { "a" : 1 } becomes
	 * {"a":1}.
	 */
	private String minify(String json) throws JsonProcessingException {
		JsonNode tree = OBJECT_MAPPER.readTree(json);
		return OBJECT_MAPPER.writeValueAsString(tree);
	}

	/**
	 * Moves one element from a single-version source container, found by name, to a destination
	 * found by name or by version. The element must be absent from the destination and present in
	 * the source before the transaction wrapper moves it.
	 */
	public void moveElement(MoveElementParams moveElementParams) throws ZOSException {
		String bucketName = moveElementParams.getBucketName();
		String sourceContainerName = moveElementParams.getSourceContainerName();
		String destinationContainerName = moveElementParams.getDestinationContainerName();
		String destinationContainerVersion = moveElementParams.getDestinationContainerVersion();
		String elementName = moveElementParams.getElementName();
		ZOSBucket bucket = validateAndFindBucket(bucketName);
		ZOSContainer sourceContainer;
		try {
			sourceContainer = containerService.lookupByName(sourceContainerName, bucket);
			if (sourceContainer == null) {
				throw new ZOSException("Source container not found", ZOSException.ErrorCode.CONTAINER_NOT_FOUND);
			} else if (containerService.getContainerVersionCount(sourceContainer) > 1) {
				throw new ZOSException("Source container cannot have multiple versions", ZOSException.ErrorCode.MULTIPLE_VERSIONS_OF_CONTAINER_EXIST);
			}
		} catch (StratusException e) {
			throw new ZOSException("Error looking up source container", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
		ZOSContainer destinationContainer;
		try {
			// An empty destination version looks the destination up by name; otherwise that exact
			// version is used.
			if (Strings.isNullOrEmpty(destinationContainerVersion)) {
				destinationContainer = containerService.lookupByName(destinationContainerName, bucket);
			} else {
				destinationContainer = containerService.lookupByNameAndVersion(destinationContainerName, destinationContainerVersion, bucket);
			}
			if (destinationContainer == null) {
				throw new ZOSException("Destination container not found", ZOSException.ErrorCode.CONTAINER_NOT_FOUND);
			}
		} catch (StratusException e) {
			throw new ZOSException("Error looking up destination container", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
		try {
			// The destination clash is checked before the source element is read, so a clash is
			// reported even when the source lacks the element.
			ZOSElement element = elementService.getElement(destinationContainer, elementName);
			if (element != null) {
				throw new ZOSException("Element already available in destination container", ZOSException.ErrorCode.ELEMENT_ALREADY_EXISTS);
			}
		} catch (StratusException e) {
			throw new ZOSException("Error fetching element", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
		ZOSElement element;
		try {
			element = elementService.getElement(sourceContainer, elementName);
			if (element == null) {
				throw new ZOSException("Element not found in source container", ZOSException.ErrorCode.ELEMENT_NOT_FOUND);
			}
		} catch (StratusException e) {
			throw new ZOSException("Error fetching element", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
		try {
			ContainerElementTxnWrapper txnWrapper = ComponentRegistry.resolve(ContainerElementTxnWrapper.class);
			txnWrapper.moveElement(bucket, sourceContainer, destinationContainer, element);
		} catch (StratusException e) {
			throw new ZOSException("Exception occured while renaming element", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
	}
}
