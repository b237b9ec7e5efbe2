/*
 * Serves object metadata over HTTP for storage whose bytes move elsewhere. GET checks whether the
 * caller may download or upload an object and, if so, returns a serialized MetadataMessage saying
 * where and how the object is or will be stored. POST takes such a message back after an upload
 * and records the object through the persistence services. Both paths look up BucketService and
 * ObjectService beans for a dataspace into shared fields inside a synchronized block, and the
 * service calls that use those beans run under the same monitor. Authorization, request
 * interception and key retrieval go to a StratusClientHandler loaded by name from configuration.
 * Outcomes map to HTTP statuses: 403 when authorization fails, 404 for a missing bucket or object,
 * 409 for an upload conflict, and 500 for service or parsing errors.
 */
package com.zoho.zos.sdk.interfaces.servlet;

import com.adventnet.iam.IAMUtil;
import com.zoho.stratus.bridge.MessageBodySerializationException;
import com.zoho.stratus.bridge.MessageSerializer;
import com.zoho.stratus.bridge.MetadataMessage;
import com.zoho.stratus.util.Streams;
import com.zoho.stratus.util.Strings;
import com.zoho.stratus.util.Temporals;
import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.commons.service.UIDService;
import com.zoho.zos.sdk.application.ApiImplLoader;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.StratusClientHandler;
import com.zoho.zos.sdk.application.WebRequest;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet providing REST endpoints for objects.
 *
 */
public class ObjectServlet extends HttpServlet {

    private static final Logger LOG = Logger.getLogger(ObjectServlet.class.getName());

    /**
     * Field initializers run in textual order, so this must stay above clientHandler, whose
     * initializer reads the handler class name from it.
     */
    private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);

    /**
     * May be null when no implementation loads; every use checks for that case: authorization then
     * refuses, interception passes the request through, and key lookups throw.
     */
    private final StratusClientHandler clientHandler = ApiImplLoader.getImplementation(
            configurationService.getHandlerImpl(),
            StratusClientHandler.class);

    /**
     * Reassigned on every request by initializeServices and only read from code that runs inside a
     * synchronized(this) block, so a request never sees beans looked up for another dataspace
     * partway through its work.
     */
    private BucketService bucketService;

    private ObjectService objectService;

    private static final String PROTO_CONTENT_TYPE = "application/x-zos-meta-proto";

    /**
     * Looks up both beans by name for the given dataspace; any lookup failure is wrapped in
     * StratusException, which both callers turn into a 500 response.
     */
    private void initializeServices(String targetDataspace) throws StratusException {
        try {
            bucketService = BeanManager.lookup("BucketService", BucketService.class, targetDataspace);
            objectService = BeanManager.lookup("ObjectService", ObjectService.class, targetDataspace);
        } catch (Exception e) {
            throw new StratusException("Unable to lookup beans", e);
        }
    }

    private enum OperationType {
        UPLOAD, DOWNLOAD
    }

    /**
     * Carried by ObjectServletException; doGet maps both not-found values to 404 and
     * OBJECT_CONFLICT to 409.
     */
    private enum ErrorType {
        BUCKET_NOT_FOUND, OBJECT_NOT_FOUND, OBJECT_CONFLICT
    }

    /**
     * Authorization runs on the request as built from the headers, before interception; the
     * intercepted WebRequest is the one whose dataspace selects the beans and whose bucket and key
     * are looked up.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

        WebRequest webRequest = bootstrapRequest(request);

        LOG.info(String.format("received object meta request %s", webRequest.getRequestId()));
        // Any x-operation value other than exactly "download" is treated as an upload.
        OperationType operationType = request.getHeader("x-operation").equals("download") ? OperationType.DOWNLOAD : OperationType.UPLOAD;

        if (!isAuthorized(webRequest, operationType)) {
            LOG.info(String.format("Request %s denied by service", webRequest.getRequestId()));
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        webRequest = invokeInterceptor(webRequest);

        MetadataMessage message;

        try {
            // The bean fields are shared by all requests on this servlet instance, so the lookup
            // and the metadata build are held under one monitor to keep the beans matched to this
            // request's dataspace.
            synchronized (this) {
                initializeServices(webRequest.getDataspace());
                if (operationType == OperationType.DOWNLOAD) {
                    message = getMetadataForDownload(webRequest);
                } else {
                    // Only a case-insensitive "true" enables overwrite; an absent header counts as
                    // false.
                    boolean overwriteFlag = "true".equalsIgnoreCase(request.getHeader("x-overwrite"));
                    message = getMetadataForUpload(webRequest, overwriteFlag);
                }
            }
        } catch (StratusException e) {
            LOG.log(Level.SEVERE, String.format("Unable to generate metadata for request %s",
                    webRequest.getRequestId()), e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } catch (ObjectServletException e) {
            switch (e.getType()) {
                case BUCKET_NOT_FOUND:
                case OBJECT_NOT_FOUND:
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    break;
                case OBJECT_CONFLICT:
                    response.setStatus(HttpServletResponse.SC_CONFLICT);
                    break;
                default:
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    break;
            }
            return;
        }
        // The status is set only once a message exists; serialization and writing happen after the
        // lock is released.
        response.setStatus(HttpServletResponse.SC_OK);
        byte[] responsePayload = MessageSerializer.serialize(message);
        response.setContentType(PROTO_CONTENT_TYPE);
        response.setContentLength(responsePayload.length);
        response.getOutputStream().write(responsePayload);
        response.flushBuffer();
    }

    /**
     * Without a handler the request is returned unchanged; otherwise the handler's returned
     * WebRequest replaces it.
     */
    private WebRequest invokeInterceptor(WebRequest webRequest) {
        if (clientHandler == null) {
            return webRequest;
        }
        return clientHandler.intercept(webRequest);
    }

    /**
     * Expects the body to be one complete serialized MetadataMessage, normally the one produced by
     * an earlier upload GET; a read or parse failure answers 500 before any service is touched.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        byte[] requestBody;
        MetadataMessage message;
        try {
            requestBody = Streams.readAll(request.getInputStream());
            message = MessageSerializer.deserialize(requestBody);
        } catch (IOException | MessageBodySerializationException e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        String dataspace = request.getHeader("x-dataspace-id");
        // Only consulted when the message marks an overwrite; a new object always stores whatever
        // user metadata it carries.
        boolean overwriteUserMeta = "true".equalsIgnoreCase(request.getHeader("overwrite-user-meta"));

        // The bucket and object are rebuilt purely from message fields, with only the owner taken
        // from the x-zuid header, so no bucket lookup is needed here.
        ZOSBucket bucket = readBucketFromMessage(message);
        ZOSObject object = readObjectFromMessage(message, bucket, request);
        String newUserMetadata = message.getNewUserMetadata();

        // Server side created_at
        object.setCreatedAt(Temporals.currentTimestamp());

        try {
            synchronized (this) {
                initializeServices(dataspace);
                // The overwrite flag comes from the message and is set only by the upload GET
                // path, for a non-versioned bucket with x-overwrite true and an existing object.
                if (object.isOverwrite()) {
                    if (overwriteUserMeta) {
                        // User metadata is replaced before the object row is updated, and only
                        // when the overwrite-user-meta header asks for it.
                        objectService.updateUserMetadata(object, newUserMetadata);
                    }
                    objectService.update(object);
                } else {
                    // A new object keeps the user metadata on itself and, when it is non-empty,
                    // also stores it separately under the object id that the GET path generated.
                    object.setObjectUserMetadata(newUserMetadata);
                    objectService.add(object);
                    if (!Strings.isNullOrEmpty(newUserMetadata)) {
                        objectService.addUserMetadata(object.getId(), newUserMetadata);
                    }
                }
            }
        } catch (StratusException e) {
            // Only service failures set a status here; on success the response keeps its default
            // status.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Checks the bucket first, so a missing bucket reports BUCKET_NOT_FOUND regardless of the key;
     * versionId may be null, and it is passed to the object lookup unchanged.
     */
    private MetadataMessage getMetadataForDownload(WebRequest webRequest)
            throws StratusException, ObjectServletException {
        String bucketName = webRequest.getRequestedBucket();
        String objectKey = webRequest.getRequestedKey();
        String versionId = webRequest.getRequestedKeyVersion();

        ZOSBucket bucket = bucketService.lookupByName(bucketName);

        if (bucket == null) {
            LOG.info(String.format("Bucket [%s] not found", bucketName));
            throw new ObjectServletException(ErrorType.BUCKET_NOT_FOUND);
        }

        ZOSObject object = objectService.find(bucketName, objectKey, versionId);

        if (object == null) {
            LOG.info(String.format("Object [%s] not found in bucket [%s]", objectKey, bucketName));
            throw new ObjectServletException(ErrorType.OBJECT_NOT_FOUND);
        }

        // Must precede populateMessage and setDecryptionInfoIfRequired, which read the bucket
        // name, GUID and id through object.getBucket().
        object.setBucket(bucket);

        // User metadata is fetched by object id only when its recorded length is positive, so
        // objects without it cost no extra lookup.
        if (object.getUserMetadataLength() > 0) {
            object.setObjectUserMetadata(objectService.findUserMetaByObjectId(object.getId()));
        }

        MetadataMessage message = populateMessage(object);

        setDecryptionInfoIfRequired(message, object, webRequest);

        return message;
    }

    /**
     * Chooses among three upload outcomes: no existing object or a versioned bucket yields fresh
     * ids, a non-versioned bucket with the overwrite flag reuses the existing object's ids, and
     * otherwise the result is OBJECT_CONFLICT.
     */
    private MetadataMessage getMetadataForUpload(
            WebRequest webRequest, boolean overwriteFlag) throws StratusException, ObjectServletException {

        String bucketName = webRequest.getRequestedBucket();
        String objectKey = webRequest.getRequestedKey();

        ZOSBucket bucket = bucketService.lookupByName(bucketName);

        if (bucket == null) {
            throw new ObjectServletException(ErrorType.BUCKET_NOT_FOUND);
        }

        MetadataMessage message = populateMessage(bucket);

        message.setKey(objectKey);

        // A null version asks for the object by bucket and key alone.
        ZOSObject existingObject = objectService.find(bucketName, objectKey, null);

        // Encryption details depend only on the bucket, so they are attached before choosing among
        // new, versioned and overwrite cases.
        setEncryptionInfoIfRequired(message, bucket, objectKey, webRequest);

        if (existingObject == null) {

            addIdsForNewObject(message);

            return message;
        }

        // Versioning adds a new entry beside the existing one: new object and resource ids plus a
        // lowercased monotonic version id.
        if (bucket.isVersioned()) { // Insert as new object if versioning is enabled
            addIdsForNewObject(message);
            message.setVersionId(UIDService.monotonicID().toLowerCase());
            return message;
        }

        // Reusing the object, block and resource ids makes the later POST update the same record;
        // uploadedAt is kept, updatedAt becomes now, and the user metadata length is copied so the
        // stored metadata stays known.
        if (overwriteFlag) { // Updating existing object's metadata
            message.setOverwrite(true);
            message.setObjectId(existingObject.getId());
            message.setBlockId(existingObject.getBlockId());
            message.setResourceId(existingObject.getResourceId());

            message.setUpdatedAt(System.currentTimeMillis());
            message.setUploadedAt(existingObject.getUploadedAt());
            message.setUserMetaLength(existingObject.getUserMetadataLength());
            return message;
        }

        throw new ObjectServletException(ErrorType.OBJECT_CONFLICT);
    }

    /**
     * Encrypted objects with a known type always get their type and the refresh token; only
     * SSE_ZOS also fetches a key id from the handler, whose result must be a Long or null because
     * it is cast.
     */
    private void setDecryptionInfoIfRequired(MetadataMessage message, ZOSObject object, WebRequest webRequest) {
        if (object.isEncrypted() && object.getEncryptionType() != null) {
            message.setEncryptionType(object.getEncryptionType().getType());
            message.setKmsRefreshToken(configurationService.getEarRefreshToken());
        } else {
            return;
        }
        if (object.getEncryptionType() == EncryptionType.SSE_ZOS) {
            Object key = getDecryptionKey(webRequest, object.getBucket(), object.getKey(), object.getEncryptionType());
            message.setEncryptionId((Long) key);
        }
    }

    /**
     * The bucket's default-encryption setting alone decides: off yields type NONE and no key, on
     * yields SSE_ZOS with a handler-supplied key id, which is cast to Long, plus the refresh
     * token.
     */
    private void setEncryptionInfoIfRequired(MetadataMessage message, ZOSBucket bucket, String key, WebRequest webRequest) {
        if (!bucket.isDefaultEncryptionEnabled()) {
            message.setEncryptionType(EncryptionType.NONE.getType());
            return;
        }
        Object encryptionId = getEncryptionKey(webRequest, bucket, key);
        message.setKmsRefreshToken(configurationService.getEarRefreshToken());
        message.setEncryptionType(EncryptionType.SSE_ZOS.getType());
        message.setEncryptionId((Long) encryptionId);
    }

    /**
     * Copies stored attributes of an existing object; the bucket must already be set and the
     * compression type non-null, since both are dereferenced. Encryption type is added afterwards
     * by setDecryptionInfoIfRequired.
     */
    private MetadataMessage populateMessage(ZOSObject object) {
        MetadataMessage message = new MetadataMessage();
        message.setServiceId(configurationService.getServiceId());
        message.setBucketName(object.getBucket().getName());
        message.setBucketGUID(object.getBucket().getGuid());
        message.setZosbId(object.getBucket().getId());
        message.setObjectId(object.getId());
        message.setKey(object.getKey());
        message.setVersionId(object.getVersion());
        message.setResourceId(object.getResourceId());
        message.setBlockId(object.getBlockId());
        message.setPartitionId(object.getPartitionId());
        message.setContentType(object.getContentType());
        message.setContentLength(object.getContentLength());
        message.setContentLanguage(object.getContentLanguage());
        message.setChecksum(object.getChecksum());
        message.setCompressed(object.isCompressed());
        // Sent as an id; readObjectFromMessage turns it back with CompressionType.from.
        message.setCompressionType(object.getCompressionType().id());
        message.setCompressedLength(object.getCompressedLength());
        message.setEncrypted(object.isEncrypted());
        message.setUpdatedAt(object.getUpdatedAt());
        message.setUploadedAt(object.getUploadedAt());
        message.setUserMetadata(object.getObjectUserMetadata());
        return message;
    }

    /**
     * Carries only bucket identity, including bucketId and last grid, which the object variant
     * omits; the caller adds key, ids and timestamps, and readBucketFromMessage reads these same
     * fields back.
     */
    private MetadataMessage populateMessage(ZOSBucket bucket) {
        MetadataMessage message = new MetadataMessage();
        message.setServiceId(configurationService.getServiceId());
        message.setBucketName(bucket.getName());
        message.setZosbId(bucket.getId());
        message.setBucketId(bucket.getBucketId());
        message.setBucketGUID(bucket.getGuid());
        message.setLastGrid(bucket.getGrid());
        return message;
    }

    /**
     * One captured timestamp feeds both updatedAt and uploadedAt, so a new object starts with them
     * equal; the object id comes from the service and the resource id from UIDService.
     */
    private void addIdsForNewObject(MetadataMessage message) throws StratusException {
        long currentTime = System.currentTimeMillis();
        message.setObjectId(objectService.generateId());
        message.setResourceId(UIDService.monotonicID());
        message.setUpdatedAt(currentTime);
        message.setUploadedAt(currentTime);
    }

    private ZOSBucket readBucketFromMessage(MetadataMessage message) {
        ZOSBucket bucket = new ZOSBucket();
        bucket.setName(message.getBucketName());
        bucket.setId(message.getZosbId());
        bucket.setBucketId(message.getBucketId());
        bucket.setGuid(message.getBucketGUID());
        bucket.setGrid(message.getLastGrid());
        return bucket;
    }

    /**
     * Reverses the fields the upload GET filled, plus what the uploading client added, such as
     * content type, length, checksum and compression. A present x-zuid header must be numeric,
     * since Long.parseLong throws otherwise.
     */
    private ZOSObject readObjectFromMessage(MetadataMessage message, ZOSBucket bucket, HttpServletRequest request) {
        ZOSObject object = new ZOSObject();
        object.setBucket(bucket);
        object.setId(message.getObjectId());
        object.setKey(message.getKey());
        object.setVersion(message.getVersionId());
        object.setResourceId(message.getResourceId());
        object.setPartitionId(message.getPartitionId());
        object.setBlockId(message.getBlockId());
        object.setOverwrite(message.isOverwrite());
        if (request.getHeader("x-zuid") != null) {
            object.setOwner(Long.parseLong(request.getHeader("x-zuid")));
        }
        object.setContentType(message.getContentType());
        object.setContentLength(message.getContentLength());
        object.setContentLanguage(message.getContentLanguage());
        object.setChecksum(message.getChecksum());
        object.setCompressed(message.isCompressed());
        object.setCompressionType(CompressionType.from(message.getCompressionType()));
        object.setCompressedLength(message.getCompressedLength());
        object.setEncrypted(message.isEncrypted());
        object.setEncryptionType(EncryptionType.getEncryptionType(message.getEncryptionType()));
        // Provisional; doPost replaces createdAt with the server's current timestamp right after
        // this returns.
        object.setCreatedAt(new Timestamp(message.getUploadedAt()));
        object.setUploadedAt(message.getUploadedAt());
        // For a new object updatedAt is left unset here, while overwrites carry the value set
        // during the GET.
        if (object.isOverwrite()) {
            object.setUpdatedAt(message.getUpdatedAt());
        }
        object.setUserMetadataLength(message.getUserMetaLength());
        return object;
    }

    /**
     * Identity falls back in order: the IAM current user, then the x-zuid header, then anonymous.
     */
    private WebRequest bootstrapRequest(HttpServletRequest request) {

        WebRequest.Builder builder = WebRequest.builder()
                .id(request.getHeader("x-request-id"))
                .requestedBucket(request.getHeader("x-bucket"))
                .requestedKey(request.getHeader("x-key"))
                .dataspace(request.getHeader("x-dataspace-id"))
                .requestedKeyVersion(request.getHeader("x-key-version"))
                .withExtraParam(request.getHeader("x-extra-param"));

        if (IAMUtil.getCurrentUser() == null) {
            if (request.getHeader("x-zuid") != null) {
                builder.withZuid(request.getHeader("x-zuid"));
            } else {
                builder.asAnonymous();
            }
        } else {
            builder.fromUser(IAMUtil.getCurrentUser());
        }

        // Every header is passed on with all of its values, as name to list, so the handler can
        // inspect any of them.
        builder.withHeaders(
                Collections.list(request.getHeaderNames())
                        .stream()
                        .collect(Collectors.toMap(Function.identity(), h -> Collections.list(request.getHeaders(h)))));

        return builder.build();
    }

    /**
     * With no handler every request is refused, which doGet answers with 403.
     */
    private boolean isAuthorized(WebRequest details, OperationType type) {
        if (this.clientHandler == null) {
            LOG.warning("Client handler implementation not found");
            return false;
        }

        if (type == OperationType.DOWNLOAD) {
            return this.clientHandler.authorizeDownload(details);
        } else {
            return this.clientHandler.authorizeUpload(details);
        }
    }

    /**
     * Passes the object's stored encryption type to the handler; without a handler it throws a
     * RuntimeException that doGet's catch clauses do not handle.
     */
    private Object getDecryptionKey(WebRequest request, ZOSBucket bucket, String objectKey, EncryptionType type) {
        if (this.clientHandler == null) {
            throw new RuntimeException(String.format("Key [%s] in bucket [%s] requires decryption key",
                    objectKey, bucket.getName()));
        }
        return this.clientHandler.getEncryptionDecryptionKey(request, bucket, objectKey, type);
    }

    /**
     * Shares the handler call used for decryption but always asks for SSE_ZOS, the only type set
     * for new uploads.
     */
    private Object getEncryptionKey(WebRequest request, ZOSBucket bucket, String objectKey) {
        if (this.clientHandler == null) {
            throw new RuntimeException(String.format("New object [%s] in bucket [%s] requires encryption key",
                    objectKey, bucket.getName()));
        }
        return this.clientHandler.getEncryptionDecryptionKey(request, bucket, objectKey, EncryptionType.SSE_ZOS);
    }

    /**
     * Checked so the metadata builders must declare it; it exists only to carry an ErrorType back
     * to doGet's status mapping.
     */
    private static class ObjectServletException extends Exception {

        ErrorType type;

        public ObjectServletException(ErrorType type) {
            this.type = type;
        }

        public ErrorType getType() {
            return this.type;
        }
    }

}
