/*
 * Answers metadata requests from a storage front end and records the metadata it sends back after
 * uploads. On GET, request headers are parsed into a WebRequest with a principal and a resource. A
 * pluggable RestAuthorizationHandler then authorizes it, and the result is either a denial, a
 * client redirect, or a serialized MetadataMessage or ContainerPayload built from bucket, object,
 * container and element lookups. On POST, a serialized MetadataMessage comes back and is persisted
 * as an object or a container element, or it names an object to remove after a malware scan.
 * Services are looked up per dataspace before use, and the authorization result is held in a field
 * that the message builders read later in the same call.
 */
package com.zoho.zos.sdk.interfaces.servlet;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.stratus.bridge.ContainerPayload;
import com.zoho.stratus.bridge.ContainerPayloadSerializer;
import com.zoho.stratus.bridge.DomainType;
import com.zoho.stratus.bridge.MessageBodySerializationException;
import com.zoho.stratus.bridge.MessageSerializer;
import com.zoho.stratus.bridge.MetadataMessage;
import com.zoho.stratus.util.Streams;
import com.zoho.stratus.util.Strings;
import com.zoho.stratus.util.Temporals;
import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.commons.entity.object.ObjectInfo;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ContainerService;
import com.zoho.zos.commons.service.ElementService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.commons.service.UIDService;
import com.zoho.zos.sdk.application.ApiImplLoader;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.StratusClientHandler;
import com.zoho.zos.sdk.application.events.EventsService;
import com.zoho.zos.sdk.application.rest.AuthorizationResult;
import com.zoho.zos.sdk.application.rest.ClientRedirection;
import com.zoho.zos.sdk.application.rest.ContainerAuthorizationResult;
import com.zoho.zos.sdk.application.rest.DFSStorageType;
import com.zoho.zos.sdk.application.rest.DefaultAuthorizationHandler;
import com.zoho.zos.sdk.application.rest.LegacyAuthorizationHandler;
import com.zoho.zos.sdk.application.rest.OperationType;
import com.zoho.zos.sdk.application.rest.RestAuthorizationHandler;
import com.zoho.zos.sdk.application.rest.ResultType;
import com.zoho.zos.sdk.application.rest.StorageType;
import com.zoho.zos.sdk.application.rest.WebRequest;
import com.zoho.zos.sdk.application.rest.principal.AnonymousPrincipal;
import com.zoho.zos.sdk.application.rest.principal.EdgeUserPrincipal;
import com.zoho.zos.sdk.application.rest.principal.NimbusPrincipal;
import com.zoho.zos.sdk.application.rest.principal.Principal;
import com.zoho.zos.sdk.application.rest.principal.PrincipalType;
import com.zoho.zos.sdk.application.rest.principal.SignedUrlPrincipal;
import com.zoho.zos.sdk.application.rest.principal.UserPrincipal;
import com.zoho.zos.sdk.application.rest.principal.ZServicePrincipal;
import com.zoho.zos.sdk.application.rest.resources.BucketResource;
import com.zoho.zos.sdk.application.rest.resources.ContainerResource;
import com.zoho.zos.sdk.application.rest.resources.ElementResource;
import com.zoho.zos.sdk.application.rest.resources.ObjectResource;
import com.zoho.zos.sdk.application.rest.resources.Resource;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps per-call state in instance fields (authorizationResult and the four services). doGet and
 * doPost overwrite these fields on each call, and the private helpers read them, so a helper must
 * run after its caller has set them.
 */
public class ObjectServletImpl {

    private static final Logger LOG = Logger.getLogger(ObjectServletImpl.class.getName());
    /**
     * Response header that carries the handler's error text alongside a 403, and is only set when
     * the handler supplied a message.
     */
    private static final String CUSTOM_ERROR_MESSAGE = "x-custom-error-message";

    /**
     * Field initializers run in declaration order, so this must stay above clientHandler:
     * getHandler reads configurationService while the instance is being built.
     */
    private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
    private final RestAuthorizationHandler clientHandler = getHandler();

    private final EventsService eventsService = ComponentRegistry.resolve(EventsService.class);

    /**
     * Set by doGet from the handler. The encryption helpers may replace it with a rebuilt copy
     * holding a resolved key, and the message builders read its cache-control and custom-header
     * values.
     */
    private AuthorizationResult authorizationResult;
    /**
     * Populated only by initializeServices for the current request's dataspace. The services are
     * null until the first lookup succeeds.
     */
    private BucketService bucketService;
    private ObjectService objectService;
    private ContainerService containerService;
    private ElementService elementService;

    /**
     * Uploader value recorded when the POST carries neither an x-zuid nor an x-principal-service
     * header. In that case the owner is set to 0.
     */
    private static final String UNKNOWN_UPLOADED_BY_VALUE = "NA";
    /**
     * Content type sent with every serialized metadata response, for both the redirect path and
     * the normal path.
     */
    private static final String PROTO_CONTENT_TYPE = "application/x-zos-meta-proto";

    /**
     * Chooses the authorization handler once, when the instance is built. An empty configured
     * class name or a class that cannot be loaded gives a DefaultAuthorizationHandler. A
     * StratusClientHandler is wrapped in a LegacyAuthorizationHandler, and a
     * RestAuthorizationHandler is used directly. Any other type throws a RuntimeException, so the
     * instance cannot be constructed. The legacy check comes first, so a class implementing both
     * interfaces is wrapped.
     */
    private RestAuthorizationHandler getHandler() {
        if (configurationService.getHandlerImpl().isEmpty()) {
            LOG.info("Stratus Client Handler is not configured - REST API requests will be denied.");
            return new DefaultAuthorizationHandler();
        }
        // Loaded as Object so that both accepted interfaces can be tested with instanceof below.
        Object implementation = ApiImplLoader.getImplementation(configurationService.getHandlerImpl(), Object.class);
        if (implementation == null) { //Handler was not found in the class path
            LOG.warning("Provided class for Stratus Client Handler could not be found. REST API requests will be denied.");
            return new DefaultAuthorizationHandler();
        }

        if (implementation instanceof StratusClientHandler) {
            StratusClientHandler handler = (StratusClientHandler) implementation;
            return new LegacyAuthorizationHandler(handler);
        }

        if (implementation instanceof RestAuthorizationHandler) {
            return (RestAuthorizationHandler) implementation;
        }

        throw new RuntimeException("Invalid client handler, not an instance of RestAuthorizationHandler");
    }

    /**
     * Binds all four services to the given dataspace and must run before any lookup or persistence
     * in doGet or doPost. Any lookup failure, checked or unchecked, surfaces as a
     * StratusException, which both callers turn into a 500.
     */
    private void initializeServices(String targetDataspace) throws StratusException {
        try {
            bucketService = BeanManager.lookup("BucketService", BucketService.class, targetDataspace);
            objectService = BeanManager.lookup("ObjectService", ObjectService.class, targetDataspace);
            elementService = BeanManager.lookup("ElementService", ElementService.class, targetDataspace);
            containerService = BeanManager.lookup("ContainerService", ContainerService.class, targetDataspace);
        } catch (Exception e) { //catch any exception and wrap into StratusException
            throw new StratusException("Unable to lookup beans", e);
        }
    }

    /**
     * Corresponds to the return status codes that the sdk may return
     */
    private enum ErrorType {
        BUCKET_NOT_FOUND,
        OBJECT_NOT_FOUND,
        OBJECT_CONFLICT,
        CONTAINER_NOT_FOUND,
        ELEMENT_NOT_FOUND,
        ELEMENT_CONFLICT
    }

    /**
     * Handles metadata requests for upload and download based on the provided object meta request.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Parsing comes first. A missing x-operation header fails on toLowerCase, and an
        // unrecognized value makes getOperationTypeByHeader throw a RuntimeException, before any
        // authorization happens.
        WebRequest webRequest = bootstrapRequest(request);

        LOG.info(String.format("received object meta request %s", webRequest.getRequestId()));

        ContainerPayload containerPayLoad = null;
        MetadataMessage message = null;

        // Stored in the field rather than a local variable because getContainerMetaForRequest,
        // populateMessage and the encryption helpers read it later in this same call.
        authorizationResult = clientHandler.authorizeWebRequest(webRequest);

        // The deny check runs before the domain and redirect checks, so a denial always wins and
        // nothing is looked up or serialized.
        if (authorizationResult.getResultType() == ResultType.DENY) {
            LOG.info(String.format("Request %s denied by service", webRequest.getRequestId()));
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            if (authorizationResult.getErrorMessage() != null) {
                response.setHeader(CUSTOM_ERROR_MESSAGE, authorizationResult.getErrorMessage());
            }
            return;
        }

        // A request from the RESOURCE domain needs an explicit opt-in on the result even after it
        // has been allowed. Otherwise it is answered with a plain 403 and no custom message
        // header.
        if (webRequest.getDomainType() == DomainType.RESOURCE && !authorizationResult.isAllowResourceDomainRequests()) {
            LOG.info(() -> "Resource domain requests denied by service");
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // A redirect is answered without looking up any bucket or object, and without running the
        // interceptor or binding services.
        if (authorizationResult.getResultType() == ResultType.CLIENT_REDIRECT) {
            LOG.info(() -> "Client Redirection requested by service");
            ClientRedirection clientRedirection = authorizationResult.getClientRedirection();
            MetadataMessage clientRedirectionMessage = null;
            // The URL and the redirection type are both required. If either is missing, an
            // IllegalArgumentException propagates out of doGet instead of setting a status code
            // here.
            if (clientRedirection != null && clientRedirection.getRedirectionType() != null && clientRedirection.getRedirectUrl() != null) {
                // The redirection type goes on the wire as its enum ordinal, so reordering that
                // enum's constants changes what clients receive.
                clientRedirectionMessage = this.populateRedirectMessage(clientRedirection.getRedirectUrl(), clientRedirection.getRedirectionType().ordinal());
            } else {
                throw new IllegalArgumentException("Client Redirection parameters are not available");
            }

            response.setStatus(HttpServletResponse.SC_OK);
            byte responsePayload[];

            // For container requests the single redirect message is wrapped in a ContainerPayload,
            // so the client decodes the same payload shape it expects for containers.
            if (webRequest.getOperationType() == OperationType.GET_CONTAINER) {
                ContainerPayload containerPayload = new ContainerPayload();
                containerPayload.setMetadataMessages(Collections.singletonList(clientRedirectionMessage));
                responsePayload = ContainerPayloadSerializer.serialize(containerPayload);
            } else {
                responsePayload = MessageSerializer.serialize(clientRedirectionMessage);
            }

            response.setContentType(PROTO_CONTENT_TYPE);
            response.setContentLength(responsePayload.length);
            response.getOutputStream().write(responsePayload);
            response.flushBuffer();
            return;
        }

        // The interceptor runs only after authorization, so the handler authorized the original
        // request. The dataspace, resource and operation used from here on come from whatever
        // request the interceptor returns.
        webRequest = invokeInterceptor(webRequest);
        try {
            initializeServices(webRequest.getDataspace());
            if (webRequest.getOperationType() == OperationType.GET_CONTAINER) {
                containerPayLoad = getContainerMetaForRequest(webRequest);
            } else {
                message = getMetadataForRequest(webRequest);
                // Only a DFSStorageType receives the built message as context. Other storage
                // types, or no storage type, leave the message untouched.
                StorageType storageType = authorizationResult.getStorageType();
                if (storageType != null && storageType instanceof DFSStorageType) {
                    storageType.setMetadataContext(message);
                }
            }

        } catch (StratusException se) {
            // Lookup failures and service errors end with a bare 500 and no body. The request id
            // is logged with the cause.
            LOG.log(Level.SEVERE, String.format("Unable to generate metadata for request %s", webRequest.getRequestId()), se);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } catch (ObjectServletException ose) {
            // ErrorType values map to statuses: any *_NOT_FOUND gives 404 and either conflict
            // gives 409. Each listed case returns before serialization.
            switch (ose.getType()) {
                case BUCKET_NOT_FOUND:
                case OBJECT_NOT_FOUND:
                case CONTAINER_NOT_FOUND:
                case ELEMENT_NOT_FOUND:
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    return;
                case ELEMENT_CONFLICT:
                case OBJECT_CONFLICT:
                    response.setStatus(HttpServletResponse.SC_CONFLICT);
                    return;
                // Every current ErrorType constant is listed above, so this 500 only applies to a
                // constant not covered here.
                default:
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
            }
        }

        // Reached only when the chosen builder returned normally. Exactly one of containerPayLoad
        // or message is non-null, matching the operation-type test used to fill them.
        byte[] responsePayload = null;
        if (webRequest.getOperationType() == OperationType.GET_CONTAINER) {
            responsePayload = ContainerPayloadSerializer.serialize(containerPayLoad);
        } else {
            responsePayload = MessageSerializer.serialize(message);
        }

        response.setContentType(PROTO_CONTENT_TYPE);
        response.setContentLength(responsePayload.length);
        response.getOutputStream().write(responsePayload);
        response.flushBuffer();
    }

    /**
     * Returns the handler's possibly rewritten request. getHandler either returns a handler or
     * throws, so the field is set once construction completes.
     */
    private WebRequest invokeInterceptor(WebRequest webRequest) {
        if (clientHandler == null) {
            return webRequest;
        }

        return clientHandler.intercept(webRequest);
    }

    /**
     * Receives metadata after the front end has handled the data. An upload-failure callback is
     * handed off before the body is read. Otherwise the body must deserialize into a
     * MetadataMessage, and the x-operation header chooses between malware removal, element insert
     * and object persist. Success and failure events are published after persistence. Failures set
     * a 500 with no body.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        // On POST the operation header is optional. When it is absent, the body is persisted as an
        // object, exactly as for an upload.
        String operationTypeHeader = request.getHeader("x-operation");
        if (operationTypeHeader != null) {
            OperationType operationType = getOperationTypeByHeader(operationTypeHeader);
            if (operationType == OperationType.UPLOAD_FAILURE_CALLBACK) {
                new RestApiEventsHelper(this).handleUploadFailureCallback(request, response);
                return;
            }
        }

        MetadataMessage message;
        try {
            // The whole body is read into memory before deserializing. A read or decode failure
            // ends with a 500 and publishes no event.
            byte[] requestBody = Streams.readAll(request.getInputStream());
            message = MessageSerializer.deserialize(requestBody);
        } catch (IOException | MessageBodySerializationException e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        final String dataspace = request.getHeader("x-dataspace-id");
        // Boolean.valueOf is true only for "true" in any letter case. A missing header or "yes"
        // gives false, so user metadata on an overwrite is kept unless the header is exactly true.
        final boolean overwriteUserMeta = Boolean.valueOf(request.getHeader("overwrite-user-meta"));
        final boolean disableCache = Boolean.valueOf(request.getHeader("x-disable-cache"));

        // The bucket is rebuilt from IDs echoed in the message, not looked up. Persistence
        // therefore relies on the bucket fields that populateMessage(ZOSBucket) put into the
        // earlier GET response.
        ZOSBucket requestBucket = readBucketFromMessage(message);

        if (operationTypeHeader != null) {
            // The header is parsed again here. Any value other than the callback reaches this
            // point, and unknown values have already thrown above.
            OperationType operationType = getOperationTypeByHeader(operationTypeHeader);
            try {
                initializeServices(dataspace);
                // The object named by key and version in the message is removed and a malware
                // event is published. This branch returns before publishSuccessfulUpload, so no
                // upload success event is sent.
                if (operationType == OperationType.MALWARE_SCAN) {
                    LOG.info(() -> String.format("Malware detected in bucket [%s] with object name [%s] and version[%s]", message.getBucketName(), message.getKey(), message.getVersionId()));
                    ObjectInfo malwareInfectedObjectInfo = ObjectInfo.Builder().key(message.getKey()).version(message.getVersionId()).build();
                    List<ObjectInfo> malwareInfectedObjectInfoList = new ArrayList<>();
                    malwareInfectedObjectInfoList.add(malwareInfectedObjectInfo);
                    objectService.removeObjects(requestBucket, malwareInfectedObjectInfoList);
                    new MalwareScanEventsHelper().publishMalwareFoundEvent(message, dataspace);
                    return;
                } else if (operationType == OperationType.ADD_ELEMENT) {
                    // The container is found by the name and version that
                    // populateMessageForElementUpload placed in the GET response.
                    ZOSContainer zosContainer = containerService.lookupByNameAndVersion(message.getContainerName(), message.getContainerVersion(), requestBucket);
                    ZOSElement zosElement = readElementFromMessage(message, zosContainer, request);
                    // The element row is added first, then a link row joining it to the container.
                    // The link takes container id and bucket id from the container, and element
                    // id, names and TTL from the element built from the message.
                    elementService.addElement(zosElement);
                    ZOSContainerElement zosContainerElement = new ZOSContainerElement();
                    zosContainerElement.setContainerId(zosContainer.getContainerId());
                    zosContainerElement.setElementId(zosElement.getElementId());
                    zosContainerElement.setBucketId(zosContainer.getBucketId());
                    zosContainerElement.setElementName(zosElement.getElementName());
                    zosContainerElement.setContainerName(zosElement.getContainerName());
                    zosContainerElement.setTtl(zosElement.getTtl());
                    elementService.addContainerElement(zosContainerElement);
                } else {
                    // Any other operation value, including upload, is persisted as an object. That
                    // covers both new objects and overwrites, depending on the message's overwrite
                    // flag.
                    persistObject(message, requestBucket, request, disableCache, overwriteUserMeta);
                }
                // Published only after the element or object write returns without a
                // StratusException.
                new RestApiEventsHelper(this).publishSuccessfulUpload(request, message);
            } catch (StratusException e) {
                LOG.log(Level.SEVERE, e, () -> "Error while persisting meta data");
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                // The failure event carries the exception, so listeners can tell a persistence
                // failure from a successful upload. The HTTP response has only the 500 status.
                new RestApiEventsHelper(this).publishClientSideFailureEvent(request, message, e);
            }
        } else {
            try {
                initializeServices(dataspace);
                persistObject(message, requestBucket, request, disableCache, overwriteUserMeta);
                new RestApiEventsHelper(this).publishSuccessfulUpload(request, message);
            } catch (StratusException e) {
                LOG.log(Level.SEVERE, e, () -> "Error while persisting meta data");
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                new RestApiEventsHelper(this).publishClientSideFailureEvent(request, message, e);
            }
        }
    }

    /**
     * Writes the object built from the message. With the overwrite flag set, the existing row is
     * updated, and user metadata is replaced first only when the header asked for it. Otherwise a
     * new row is added, and non-empty user metadata is also stored separately under the object id
     * taken from the message. A null or empty value skips that second write.
     */
    private void persistObject(MetadataMessage message, ZOSBucket requestBucket, HttpServletRequest request, boolean disableCache, boolean overwriteUserMeta) throws StratusException {
        ZOSObject zosObject = readObjectFromMessage(message, requestBucket, request);
        String userMetadata = message.getNewUserMetadata();
        // createdAt is reset to the current time here, replacing the uploadedAt-based value set in
        // readObjectFromMessage.
        zosObject.setCreatedAt(Temporals.currentTimestamp());
        zosObject.setDisableCache(disableCache);
        if (zosObject.isOverwrite()) {
            if (overwriteUserMeta) {
                objectService.updateUserMetadata(zosObject, userMetadata);
            }
            objectService.update(zosObject);
        } else {
            zosObject.setObjectUserMetadata(userMetadata);
            objectService.add(zosObject);
            if (!Strings.isNullOrEmpty(userMetadata)) {
                objectService.addUserMetadata(zosObject.getId(), userMetadata);
            }
        }
    }

    /**
     * Matches the header case-insensitively, so "Download" and "DOWNLOAD" both give GET_OBJECT.
     * Any value outside the nine listed throws a RuntimeException that includes the raw header.
     */
    private OperationType getOperationTypeByHeader(String operationTypeHeader) {
        switch (operationTypeHeader.toLowerCase()) {
            case "download":
                return OperationType.GET_OBJECT;
            case "upload":
                return OperationType.PUT_OBJECT;
            case "head_bucket":
                return OperationType.HEAD_BUCKET;
            case "head_object":
                return OperationType.HEAD_OBJECT;
            case "add_element":
                return OperationType.ADD_ELEMENT;
            case "get_element":
                return OperationType.GET_ELEMENT;
            case "get_container":
                return OperationType.GET_CONTAINER;
            case "upload_failure_callback":
                return OperationType.UPLOAD_FAILURE_CALLBACK;
            case "malware_scan":
                return OperationType.MALWARE_SCAN;
            default:
                throw new RuntimeException(String.format("Unknown operation type sent by Stratus [%s]", operationTypeHeader));
        }
    }

    /**
     * Checks the bucket and then the container, signalling 404 through ObjectServletException when
     * either is missing. It then turns every element of the container into a download message with
     * decryption info. An empty container yields a payload with an empty list.
     */
    private ContainerPayload getContainerMetaForRequest(WebRequest request) throws ObjectServletException, StratusException {
        ContainerResource containerResource = (ContainerResource) request.getResource();
        String bucketName = containerResource.getBucketName();
        String containerName = containerResource.getContainerName();
        String containerVersion = containerResource.getContainerVersion();
        ZOSBucket bucket = bucketService.lookupByName(bucketName);

        if (bucket == null) {
            throw new ObjectServletException(ErrorType.BUCKET_NOT_FOUND);
        }
        ZOSContainer container = containerService.lookupByNameAndVersion(containerName, containerVersion, bucket);
        if (container == null) {
            throw new ObjectServletException(ErrorType.CONTAINER_NOT_FOUND);
        }

        List<MetadataMessage> metadataMessageList = new ArrayList<>();
        List<ZOSElement> elementsInContainer = elementService.getElements(container);

        // Only a ContainerAuthorizationResult can reorder or filter the elements, through its
        // order provider. Any other result keeps the order returned by the element service.
        if (this.authorizationResult instanceof ContainerAuthorizationResult) {
            elementsInContainer = ((ContainerAuthorizationResult) this.authorizationResult).getOrderProvider().apply(elementsInContainer);
        }

        for (ZOSElement element : elementsInContainer) {
            MetadataMessage metadataMessage = populateMessageForElementDownload(element, container, bucket);
            // This may set the encryption id on the message, or throw an IllegalArgumentException
            // for an encrypted element when the refresh token is not configured.
            setDecryptionInfoIfRequired(metadataMessage, element, request);
            metadataMessageList.add(metadataMessage);
        }
        final ContainerPayload payLoad = new ContainerPayload();
        payLoad.setMetadataMessages(metadataMessageList);

        return payLoad;
    }

    /**
     * Dispatches single-message operations. GET_CONTAINER is handled by doGet before this point.
     * UPLOAD_FAILURE_CALLBACK and MALWARE_SCAN arrive here only on GET and throw
     * UnsupportedOperationException, which doGet does not catch.
     */
    private MetadataMessage getMetadataForRequest(WebRequest request) throws ObjectServletException, StratusException {
        switch (request.getOperationType()) {
            case GET_OBJECT:
            case HEAD_OBJECT:
                return getMetadataForDownload(request);
            case PUT_OBJECT:
                return getMetadataForUpload(request);
            case HEAD_BUCKET:
                return getMetadataForHeadBucket(request);
            case ADD_ELEMENT:
                return getMetadataForElementUpload(request);
            case GET_ELEMENT:
                return getMetadataForElementDownload(request);
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * The bucket is looked up by name, but the object itself comes already resolved on the
     * WebRequest. A null object means 404, and the key is used only for logging.
     */
    private MetadataMessage getMetadataForDownload(WebRequest request) throws StratusException, ObjectServletException {
        ObjectResource resource = (ObjectResource) request.getResource();
        String bucketName = resource.getBucketName();
        String key = resource.getObjectKey();
        String version = resource.getObjectVersion().orElse(null);
        ZOSBucket bucket = bucketService.lookupByName(bucketName);

        if (bucket == null) {
            LOG.info(String.format("Bucket [%s] not found", bucketName));
            throw new ObjectServletException(ErrorType.BUCKET_NOT_FOUND);
        }

        ZOSObject zosObject = request.getObject();

        if (zosObject == null) {
            LOG.info(String.format("Object [%s] not found in bucket [%s]", key, bucketName));
            throw new ObjectServletException(ErrorType.OBJECT_NOT_FOUND);
        }

        // The message builder reads bucket name, GUID and id through the object, so the bucket
        // must be attached before populateMessage.
        zosObject.setBucket(bucket);
        // User metadata is fetched only when the stored length is positive. That length was
        // recorded on upload from the message's user-meta length.
        if (zosObject.getUserMetadataLength() > 0) {
            zosObject.setObjectUserMetadata(objectService.findUserMetaByObjectId(zosObject.getId()));
        }
        MetadataMessage metadataMessage = populateMessage(zosObject);
        setDecryptionInfoIfRequired(metadataMessage, zosObject, request);
        return metadataMessage;
    }

    /**
     * Builds the message the front end needs before storing an upload. A missing object, or any
     * object in a versioned bucket, gets fresh ids and a new version. An existing object in an
     * unversioned bucket is overwritten in place when x-overwrite is true, and otherwise gives
     * 409.
     */
    private MetadataMessage getMetadataForUpload(WebRequest request) throws StratusException, ObjectServletException {
        ObjectResource resource = (ObjectResource) request.getResource();
        String bucketName = resource.getBucketName();
        String key = resource.getObjectKey();

        ZOSBucket bucket = bucketService.lookupByName(bucketName);
        if (bucket == null) {
            throw new ObjectServletException(ErrorType.BUCKET_NOT_FOUND);
        }

        MetadataMessage message = populateMessage(bucket);
        message.setKey(key);
        message.setFailureCallbackRequired(new RestApiEventsHelper(this).isFailureCallbackRequired());
        // The lookup passes a null version, so the question is whether the key exists at all in
        // this bucket.
        final ZOSObject objectFromDB = objectService.find(bucket, key, null);

        // Encryption is decided by the bucket's default setting, before the new-or-existing
        // branch. A conflict therefore still fails after the message has been filled.
        setEncryptionInfoIfRequired(message, bucket, key, request);

        if (objectFromDB == null) {
            addIdsForNewObject(message, bucket, true);
            if (bucket.isVersioned()) {
                // Versioned buckets get a lowercase monotonic id. Unversioned buckets always use
                // the fixed literal "NV", so their rows share that version value.
                message.setVersionId(UIDService.monotonicID().toLowerCase());
            } else {
                message.setVersionId("NV");
            }
        } else {
            if (bucket.isVersioned()) {
                addIdsForNewObject(message, bucket, true);
                message.setVersionId(UIDService.monotonicID().toLowerCase());
            } else {
                if (request.isOverwriteRequested()) {
                    message.setOverwrite(true);
                    // The overwrite reuses the existing object, block and resource ids, so the
                    // update targets the same record. uploadedAt keeps the first upload time while
                    // updatedAt becomes now.
                    message.setObjectId(objectFromDB.getId());
                    message.setBlockId(objectFromDB.getBlockId());
                    message.setResourceId(objectFromDB.getResourceId());
                    message.setUpdatedAt(System.currentTimeMillis());
                    message.setUploadedAt(objectFromDB.getUploadedAt()); //Initial upload timestamp of object
                    message.setUserMetaLength(objectFromDB.getUserMetadataLength());
                    // The old partition is passed as existing partition id, while a new random
                    // partition is chosen for the new data. Both travel in the message.
                    message.setExistingPartitionId(objectFromDB.getPartitionId());
                    message.setBigFile(objectFromDB.isBigFile());
                    message.setPartitionId(bucket.getRandomPartitionID());
                } else {
                    throw new ObjectServletException(ErrorType.OBJECT_CONFLICT);
                }
            }
        }

        return message;
    }

    /**
     * Returns only bucket-level fields, or signals 404 when the name is unknown.
     */
    private MetadataMessage getMetadataForHeadBucket(WebRequest request) throws StratusException, ObjectServletException {
        BucketResource resource = (BucketResource) request.getResource();
        String bucketName = resource.getBucketName();
        ZOSBucket zosBucket = bucketService.lookupByName(bucketName);

        if (zosBucket == null) {
            LOG.info(String.format("Bucket [%s] not found", bucketName));
            throw new ObjectServletException(ErrorType.BUCKET_NOT_FOUND);
        }

        return populateMessage(zosBucket);
    }

    /**
     * Elements cannot be overwritten. An element of the same name in the same container gives 409,
     * and a new one gets fresh object-style ids plus an element id from the element service. The
     * version id is always a new lowercase monotonic id.
     */
    private MetadataMessage getMetadataForElementUpload(WebRequest request) throws StratusException, ObjectServletException {
        ElementResource elementResource = (ElementResource) request.getResource();
        String bucketName = elementResource.getBucketName();
        String key = elementResource.getElementName();
        String containerName = elementResource.getContainerName();
        String containerVersion = elementResource.getContainerVersion();

        ZOSBucket bucket = bucketService.lookupByName(bucketName);
        if (bucket == null) {
            throw new ObjectServletException(ErrorType.BUCKET_NOT_FOUND);
        }

        ZOSContainer container = containerService.lookupByNameAndVersion(containerName, containerVersion, bucket);
        if (container == null) {
            throw new ObjectServletException(ErrorType.CONTAINER_NOT_FOUND);
        }

        // This fills the container name and version that doPost later uses to find the container
        // again.
        MetadataMessage message = populateMessageForElementUpload(bucket, container);
        message.setElementName(key);
        message.setVersionId(UIDService.monotonicID().toLowerCase());
        message.setFailureCallbackRequired(new RestApiEventsHelper(this).isFailureCallbackRequired());
        final ZOSElement elementFromDB = elementService.getElement(container, key);

        setEncryptionInfoIfRequired(message, bucket, key, request);

        if (elementFromDB == null) {
            addIdsForNewObject(message, bucket, true);
            message.setElementId(elementService.generateId());
        } else {
            throw new ObjectServletException(ErrorType.ELEMENT_CONFLICT);
        }

        return message;
    }

    /**
     * Checks bucket, container and element in that order. Each missing level gives its own 404
     * type, and only a missing element is logged.
     */
    private MetadataMessage getMetadataForElementDownload(WebRequest request) throws ObjectServletException, StratusException {
        ElementResource elementResource = (ElementResource) request.getResource();
        String bucketName = elementResource.getBucketName();
        String key = elementResource.getElementName();
        String containerName = elementResource.getContainerName();
        String containerVersion = elementResource.getContainerVersion();

        ZOSBucket bucket = bucketService.lookupByName(bucketName);
        if (bucket == null) {
            throw new ObjectServletException(ErrorType.BUCKET_NOT_FOUND);
        }

        ZOSContainer container = containerService.lookupByNameAndVersion(containerName, containerVersion, bucket);
        if (container == null) {
            throw new ObjectServletException(ErrorType.CONTAINER_NOT_FOUND);
        }

        final ZOSElement element = elementService.getElement(container, key);
        if (element == null) {
            LOG.info(String.format("Element [%s] not found in container [%s]", key, container.getContainerName()));
            throw new ObjectServletException(ErrorType.ELEMENT_NOT_FOUND);
        }

        // The container is attached so the element carries it, while the download message takes
        // its fields from the element and the bucket.
        element.setContainer(container);

        MetadataMessage message = populateMessageForElementDownload(element, container, bucket);
        setDecryptionInfoIfRequired(message, element, request);
        return message;
    }

    /**
     * Method to read the ZOSElement details from MetadataMessage  for element upload.
     *
     * @param msg       MetaDataMessage
     * @param container ZOSContainer
     * @return ZOSElement
     */
    private ZOSElement readElementFromMessage(MetadataMessage msg, ZOSContainer container, HttpServletRequest request) {
        // Builds a new element from the message echoed back on POST. Owner and uploader come from
        // headers. With x-zuid "12345", the owner is 12345 and the uploader is "12345". With only
        // x-principal-service, the owner is 0 and the uploader is the service name. With neither,
        // the owner is 0 and the uploader is "NA". A non-numeric x-zuid throws
        // NumberFormatException from Long.parseLong.
        ZOSElement zosElement = new ZOSElement();
        zosElement.setContainer(container);
        zosElement.setElementId(msg.getElementId());
        zosElement.setElementName(msg.getElementName());
        zosElement.setContainerName(msg.getContainerName());
        zosElement.setVersionId(msg.getVersionId());
        zosElement.setResourceId(msg.getResourceId());
        zosElement.setPartitionId(msg.getPartitionId());
        zosElement.setBlockId(msg.getBlockId());
        zosElement.setBucketId(msg.getBucketId());
        final String userPrincipalId = request.getHeader("x-zuid");
        final String servicePrincipalId = request.getHeader("x-principal-service");
        if (userPrincipalId != null) {
            zosElement.setOwner(Long.parseLong(userPrincipalId));
            zosElement.setUploadedBy(userPrincipalId);
        } else if (servicePrincipalId != null) {
            zosElement.setOwner(0);
            zosElement.setUploadedBy(servicePrincipalId);
        } else {
            zosElement.setOwner(0);
            zosElement.setUploadedBy(UNKNOWN_UPLOADED_BY_VALUE);
        }
        zosElement.setContentType(msg.getContentType());
        zosElement.setSize(msg.getContentLength());
        zosElement.setChecksum(msg.getChecksum());
        zosElement.setCompressed(msg.isCompressed());
        zosElement.setCompressionType(CompressionType.from(msg.getCompressionType()));
        zosElement.setCompressedLength(msg.getCompressedLength());
        zosElement.setEncrypted(msg.isEncrypted());
        zosElement.setEncryptionType(EncryptionType.getEncryptionType(msg.getEncryptionType()));
        // The element's creation time is taken from the uploadedAt value the GET response set in
        // addIdsForNewObject.
        zosElement.setCreatedAt(msg.getUploadedAt());
        if (zosElement.isOverwrite()) {
            zosElement.setUpdatedAt(msg.getUpdatedAt());
        }
        zosElement.setBigFile(msg.isBigFile());
        zosElement.setTtl(msg.getTtl());

        return zosElement;
    }

    /**
     * Applies only to objects that are encrypted and have a type. It copies the type and then
     * requires a non-empty refresh token, or throws IllegalArgumentException. For SSE_ZOS it also
     * sets the encryption id from the authorization result.
     */
    private void setDecryptionInfoIfRequired(MetadataMessage metadataMessage, ZOSObject zosObject, WebRequest webRequest) {
        String earToken = configurationService.getEarRefreshToken();
        if (zosObject.isEncrypted() && zosObject.getEncryptionType() != null) {
            metadataMessage.setEncryptionType(zosObject.getEncryptionType().getType());
            if (earToken != null && !earToken.isEmpty()) {
                metadataMessage.setKmsRefreshToken(earToken);
                if (zosObject.getEncryptionType() == EncryptionType.SSE_ZOS) {
                    // A key of -1 on the result is replaced by the request's dataspace parsed as a
                    // long. For example, dataspace "4021" gives a rebuilt result and an encryption
                    // id of 4021. A non-numeric dataspace throws NumberFormatException.
                    if (this.authorizationResult.getEncryptionDecryptionKey() == -1) {
                        // The rebuilt result is stored back in the field. Later messages in the
                        // same request then see the resolved key and skip the rebuild, which
                        // matters when a container has many elements.
                        this.authorizationResult = this.authorizationResult.toBuilder().withEncryptionDecryptionKey(Long.parseLong(webRequest.getDataspace())).build();
                    }
                    metadataMessage.setEncryptionId(this.authorizationResult.getEncryptionDecryptionKey());
                }
            } else {
                throw new IllegalArgumentException("EAR Refresh token is not available in both configuration.properties and stratus.properties file.");
            }
        }
    }

    /**
     * Element counterpart of the object overload with the same rules: it throws when the token is
     * missing, and for SSE_ZOS it resolves a key of -1 from the dataspace.
     */
    private void setDecryptionInfoIfRequired(MetadataMessage metadataMessage, ZOSElement zosElement, WebRequest webRequest) {
        String earToken = configurationService.getEarRefreshToken();
        if (zosElement.isEncrypted() && zosElement.getEncryptionType() != null) {
            metadataMessage.setEncryptionType(zosElement.getEncryptionType().getType());
            if (earToken != null && !earToken.isEmpty()) {
                metadataMessage.setKmsRefreshToken(earToken);
                if (zosElement.getEncryptionType() == EncryptionType.SSE_ZOS) {
                    if (this.authorizationResult.getEncryptionDecryptionKey() == -1) {
                        this.authorizationResult = this.authorizationResult.toBuilder().withEncryptionDecryptionKey(Long.parseLong(webRequest.getDataspace())).build();
                    }
                    metadataMessage.setEncryptionId(this.authorizationResult.getEncryptionDecryptionKey());
                }
            } else {
                throw new IllegalArgumentException("EAR Refresh token is not available in both configuration.properties and stratus.properties file.");
            }
        }
    }

    /**
     * For uploads, encryption follows the bucket's default setting rather than anything in the
     * request. With the default on, the message gets SSE_ZOS, the refresh token and the resolved
     * key. With it off, the message gets the NONE type and no token.
     */
    private void setEncryptionInfoIfRequired(MetadataMessage metadataMessage, ZOSBucket bucket, String key, WebRequest webRequest) {
        if (bucket.isDefaultEncryptionEnabled()) {
            String earToken = configurationService.getEarRefreshToken();
            if (earToken != null && !earToken.isEmpty()) {
                metadataMessage.setKmsRefreshToken(earToken);
                metadataMessage.setEncryptionType(EncryptionType.SSE_ZOS.getType());
                if (this.authorizationResult.getEncryptionDecryptionKey() == -1) {
                    this.authorizationResult = this.authorizationResult.toBuilder().withEncryptionDecryptionKey(Long.parseLong(webRequest.getDataspace())).build();
                }
                metadataMessage.setEncryptionId(this.authorizationResult.getEncryptionDecryptionKey());
            } else {
                throw new IllegalArgumentException("EAR Refresh token is not available in both configuration.properties and stratus.properties file.");
            }
        } else {
            metadataMessage.setEncryptionType(EncryptionType.NONE.getType());
        }
    }

    /**
     * Builds a download message from a stored object. The object's bucket must be set, and its
     * compression type must be non-null because id() is called on it. Cache-control, cache-control
     * for the other tier and custom headers are copied from the authorization result only when
     * present.
     */
    private MetadataMessage populateMessage(ZOSObject zosObject) {
        MetadataMessage metadataMessage = new MetadataMessage();
        metadataMessage.setServiceId(configurationService.getServiceId());
        metadataMessage.setBucketName(zosObject.getBucket().getName());
        metadataMessage.setBucketGUID(zosObject.getBucket().getGuid());
        metadataMessage.setZosbId(zosObject.getBucket().getId());
        metadataMessage.setObjectId(zosObject.getId());
        metadataMessage.setKey(zosObject.getKey());
        metadataMessage.setVersionId(zosObject.getVersion());
        metadataMessage.setResourceId(zosObject.getResourceId());
        metadataMessage.setBlockId(zosObject.getBlockId());
        metadataMessage.setPartitionId(zosObject.getPartitionId());
        metadataMessage.setContentType(zosObject.getContentType());
        metadataMessage.setContentLength(zosObject.getContentLength());
        metadataMessage.setContentLanguage(zosObject.getContentLanguage());
        metadataMessage.setChecksum(zosObject.getChecksum());
        metadataMessage.setCompressed(zosObject.isCompressed());
        metadataMessage.setCompressionType(zosObject.getCompressionType().id());
        metadataMessage.setCompressedLength(zosObject.getCompressedLength());
        metadataMessage.setEncrypted(zosObject.isEncrypted());
        metadataMessage.setUpdatedAt(zosObject.getUpdatedAt());
        metadataMessage.setUploadedAt(zosObject.getUploadedAt());
        metadataMessage.setUserMetadata(zosObject.getObjectUserMetadata());
        metadataMessage.setBigFile(zosObject.isBigFile());
        metadataMessage.setTtl(zosObject.getTtl());
        if (this.authorizationResult.getCacheControl() != null) {
            metadataMessage.setCacheControl(this.authorizationResult.getCacheControl());
        }
        if (this.authorizationResult.getNimbusCacheControl() != null) {
            metadataMessage.setNimbusCacheControl(this.authorizationResult.getNimbusCacheControl());
        }
        if (this.authorizationResult.getCustomHeaders() != null) {
            metadataMessage.setCustomHeaders(this.authorizationResult.getCustomHeaders());
        }

        return metadataMessage;
    }

    /**
     * Bucket-only message used for uploads and HEAD_BUCKET. The name, zosb id, bucket id, GUID and
     * last grid set here are exactly the fields readBucketFromMessage reads back on POST.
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
     * The message holds only the target URL and type, without bucket or object fields.
     */
    private MetadataMessage populateRedirectMessage(String redirectUrl, int redirectionType) {
        MetadataMessage message = new MetadataMessage();
        message.setRedirectUrl(redirectUrl);
        message.setRedirectionType(redirectionType);
        return message;
    }

    /**
     * Assigns ids for a new object or element. The object id comes from the object service, and
     * the resource id is a monotonic id that, unlike version ids, is not lowercased. updatedAt and
     * uploadedAt share one millisecond reading. Every call shown passes true, so a partition is
     * always chosen.
     */
    private void addIdsForNewObject(MetadataMessage msg, ZOSBucket bucket, boolean isBlobRequired) throws StratusException {
        long updatedAt = System.currentTimeMillis();
        msg.setObjectId(objectService.generateId());
        msg.setResourceId(UIDService.monotonicID());
        msg.setUpdatedAt(updatedAt);
        msg.setUploadedAt(updatedAt); //First upload timestamp of object
        //assign a random partition of the bucket only when requested
        if (isBlobRequired) {
            msg.setPartitionId(bucket.getRandomPartitionID());
        }
    }

    /**
     * reads ZOSBucket using MetadataMessage
     *
     * @param msg MetadataMessage
     * @return ZOSBucket
     */
    private ZOSBucket readBucketFromMessage(MetadataMessage msg) {
        // Inverse of populateMessage(ZOSBucket). Fields not carried in the message stay at their
        // ZOSBucket defaults.
        ZOSBucket bucket = new ZOSBucket();
        bucket.setName(msg.getBucketName());
        bucket.setId(msg.getZosbId());
        bucket.setBucketId(msg.getBucketId());
        bucket.setGuid(msg.getBucketGUID());
        bucket.setGrid(msg.getLastGrid());
        return bucket;
    }

    /**
     * reads ZOSObject from MetadataMessage
     *
     * @param msg     MetadataMessage
     * @param request The HTTP servlet request
     * @return ZOSObject
     */
    private ZOSObject readObjectFromMessage(MetadataMessage msg, ZOSBucket bucket, HttpServletRequest request) {
        // Builds the object to persist from the echoed message, with the same header rules as
        // readElementFromMessage for owner and uploader. createdAt is taken from uploadedAt here
        // and then reset by persistObject. updatedAt is copied only for overwrites, and the
        // user-metadata length is kept so downloads know whether to fetch user metadata.
        ZOSObject zosObject = new ZOSObject();
        zosObject.setBucket(bucket);
        zosObject.setId(msg.getObjectId());
        zosObject.setKey(msg.getKey());
        zosObject.setVersion(msg.getVersionId());
        zosObject.setResourceId(msg.getResourceId());
        zosObject.setPartitionId(msg.getPartitionId());
        zosObject.setBlockId(msg.getBlockId());
        zosObject.setOverwrite(msg.isOverwrite());
        final String userPrincipalId = request.getHeader("x-zuid");
        final String servicePrincipalId = request.getHeader("x-principal-service");
        if (userPrincipalId != null) {
            zosObject.setOwner(Long.parseLong(userPrincipalId));
            zosObject.setUploadedBy(userPrincipalId);
        } else if (servicePrincipalId != null) {
            zosObject.setOwner(0);
            zosObject.setUploadedBy(servicePrincipalId);
        } else {
            zosObject.setOwner(0);
            zosObject.setUploadedBy(UNKNOWN_UPLOADED_BY_VALUE);
        }
        zosObject.setContentType(msg.getContentType());
        zosObject.setContentLength(msg.getContentLength());
        zosObject.setContentLanguage(msg.getContentLanguage());
        zosObject.setChecksum(msg.getChecksum());
        zosObject.setCompressed(msg.isCompressed());
        zosObject.setCompressionType(CompressionType.from(msg.getCompressionType()));
        zosObject.setCompressedLength(msg.getCompressedLength());
        zosObject.setEncrypted(msg.isEncrypted());
        zosObject.setEncryptionType(EncryptionType.getEncryptionType(msg.getEncryptionType()));
        zosObject.setCreatedAt(new Timestamp(msg.getUploadedAt()));
        zosObject.setUploadedAt(msg.getUploadedAt());
        if (zosObject.isOverwrite()) {
            zosObject.setUpdatedAt(msg.getUpdatedAt());
        }
        //This user metadata length will be used while fetching metadata for object download
        zosObject.setUserMetadataLength(msg.getUserMetaLength());
        zosObject.setBigFile(msg.isBigFile());
        zosObject.setTtl(msg.getTtl());

        return zosObject;
    }

    /**
     * Chooses the first identity that matches, in this order: a current session user, then x-zuid,
     * x-principal-service, NIMBUS_REQUEST, and a signed URL of type SERVICE. A request with both
     * x-zuid and x-principal-service becomes a user principal. A signed URL of any other type
     * falls through to anonymous.
     */
    protected Principal getPrincipalByRequest(HttpServletRequest request) {
        if (IAMUtil.getCurrentUser() != null) {
            return UserPrincipal.builder().setIamUser(IAMUtil.getCurrentUser()).setZuid(IAMUtil.getCurrentUser().getZuid()).build();
        } else if (request.getHeader("x-zuid") != null) {
            return UserPrincipal.builder().setZuid(request.getHeader("x-zuid")).build();
        } else if (request.getHeader("x-principal-service") != null) {
            return ZServicePrincipal.builder().withName(request.getHeader("x-principal-service")).build();
        } else if (request.getHeader("NIMBUS_REQUEST") != null) {
            return NimbusPrincipal.builder().build();
        } else if (request.getHeader("x-signed-url-type") != null) {
            String signedUrlPrincipalName = request.getHeader("x-signed-url-principal-name");
            String signedUrlType = request.getHeader("x-signed-url-type");

            if (signedUrlType.equalsIgnoreCase("SERVICE")) {
                return SignedUrlPrincipal.builder().setPrincipalName(signedUrlPrincipalName).setPrincipalType(PrincipalType.Z_SERVICE).build();
            }
        }
        return AnonymousPrincipal.builder().build();
    }

    /**
     * Maps the operation to a resource. HEAD_BUCKET gives a bucket. Element operations give a
     * bucket, container, version and element name. GET_CONTAINER gives a container. Every other
     * operation gives an object resource with an optional version.
     */
    protected Resource getResourceByRequest(HttpServletRequest request) {
        String operationTypeHeader = request.getHeader("x-operation");
        OperationType operationType = getOperationTypeByHeader(operationTypeHeader);
        if (operationType == OperationType.HEAD_BUCKET) {
            return BucketResource.builder().withBucketName(request.getHeader("x-bucket")).build();
        } else if (operationType == OperationType.ADD_ELEMENT || operationType == OperationType.GET_ELEMENT) {
            // The element name can come as a plain header or as Base64, which lets names pass that
            // cannot travel as a raw header value.
            String objectKey = getValueFromRequestHeader(request, "x-element-name", "x-element-name-encoded");

            return ElementResource.builder().withBucketName(request.getHeader("x-bucket"))
                    .withContainerName(request.getHeader("x-container-name"))
                    .withContainerVersion(request.getHeader("x-container-version"))
                    .withElementName(objectKey).build();
        } else if (operationType == OperationType.GET_CONTAINER) {
            return ContainerResource.builder().withBucketName(request.getHeader("x-bucket"))
                    .withContainerName(request.getHeader("x-container-name"))
                    .withContainerVersion(request.getHeader("x-container-version")).build();
        } else {
            String objectKey = getValueFromRequestHeader(request, "x-key", "x-key-encoded");
            ObjectResource.Builder resourceBuilder = ObjectResource.builder().withBucketName(request.getHeader("x-bucket")).withObjectKey(objectKey);
            // An empty x-key-version is treated like a missing one, so the resource has no
            // version.
            if (request.getHeader("x-key-version") != null && !request.getHeader("x-key-version").isEmpty()) {
                resourceBuilder.withObjectVersion(request.getHeader("x-key-version"));
            }
            return resourceBuilder.build();
        }
    }

    /**
     * Prefers the plain header. When it is missing or empty, the Base64 header is decoded and the
     * bytes are turned into a String using the platform default charset. For example, an absent
     * x-key with x-key-encoded "YS9iLnR4dA==" gives "a/b.txt".
     */
    private String getValueFromRequestHeader(HttpServletRequest request, String defaultHeader, String encodedHeader) {
        String value = request.getHeader(defaultHeader);
        if (value == null || value.isEmpty()) {
            final String encodedObjectKey = request.getHeader(encodedHeader);
            value = new String(Base64.getDecoder().decode(encodedObjectKey));
        }
        return value;
    }

    /**
     * The bucket name and bucket id come from the container, while GUID, grid and zosb id come
     * from the bucket. The container name and version are what doPost uses to find the container
     * for ADD_ELEMENT.
     */
    private MetadataMessage populateMessageForElementUpload(ZOSBucket bucket, ZOSContainer container) {
        MetadataMessage message = new MetadataMessage();
        message.setServiceId(configurationService.getServiceId());
        message.setBucketName(container.getBucketName());
        message.setBucketId(container.getBucketId());
        message.setBucketGUID(bucket.getGuid());
        message.setLastGrid(bucket.getGrid());
        message.setZosbId(bucket.getId());
        message.setContainerName(container.getContainerName());
        message.setContainerVersion(container.getVersionId());
        return message;
    }

    /**
     * Element fields are placed into the object-shaped message: element id goes into object id,
     * element name into key, and creation time into uploadedAt. The encryption id taken from the
     * element may be replaced afterwards by setDecryptionInfoIfRequired for SSE_ZOS elements.
     */
    private MetadataMessage populateMessageForElementDownload(ZOSElement element, ZOSContainer container, ZOSBucket bucket) {
        MetadataMessage message = new MetadataMessage();
        message.setBucketName(bucket.getName());
        message.setZosbId(bucket.getId());
        message.setServiceId(configurationService.getServiceId());
        message.setObjectId(element.getElementId());
        message.setBucketId(element.getBucketId());
        message.setBucketGUID(bucket.getGuid());
        message.setContainerName(element.getContainerName());
        message.setKey(element.getElementName());
        message.setResourceId(element.getResourceId());
        message.setVersionId(element.getVersionId());
        message.setBlockId(element.getBlockId());
        message.setEncrypted(element.isEncrypted());
        message.setContentType(element.getContentType());
        message.setChecksum(element.getChecksum());
        message.setEncryptionId(element.getEncryptionId());
        message.setCompressed(element.isCompressed());
        message.setCompressionType(element.getCompressionType().id());
        message.setCompressedLength(element.getCompressedLength());
        message.setUpdatedAt(element.getUpdatedAt());
        message.setUploadedAt(element.getCreatedAt());
        message.setPartitionId(element.getPartitionId());
        message.setBigFile(element.isBigFile());
        message.setContentLength(element.getSize());
        message.setTtl(element.getTtl());

        if (this.authorizationResult.getCacheControl() != null) {
            message.setCacheControl(this.authorizationResult.getCacheControl());
        }
        if (this.authorizationResult.getNimbusCacheControl() != null) {
            message.setNimbusCacheControl(this.authorizationResult.getNimbusCacheControl());
        }
        if (this.authorizationResult.getCustomHeaders() != null) {
            message.setCustomHeaders(this.authorizationResult.getCustomHeaders());
        }
        return message;
    }

    /**
     * Builds the WebRequest the handler authorizes, using operation, resource, dataspace, extra
     * parameter, overwrite flag, all headers and principal. The principal is found before the
     * domain type is read, so the domain rule can replace it.
     */
    private WebRequest bootstrapRequest(HttpServletRequest request) {
        String operationTypeHeader = request.getHeader("x-operation");
        OperationType operationType = getOperationTypeByHeader(operationTypeHeader);
        boolean isOverwriteRequested = Boolean.valueOf(request.getHeader("x-overwrite"));
        Principal p = getPrincipalByRequest(request);

        WebRequest.Builder builder = WebRequest.builder().
                id(request.getHeader("x-request-id")).
                withResource(getResourceByRequest(request)).
                dataspace(request.getHeader("x-dataspace-id")).
                withExtraParam(request.getHeader("x-extra-param")).
                withOperationType(operationType).
                withOverwriteRequested(isOverwriteRequested);

        // Each header name maps to the full list of its values, so a header sent more than once
        // keeps every value.
        builder.withHeaders(Collections.list(request.getHeaderNames()).stream()
                .collect(Collectors.toMap(Function.identity(), h -> Collections.list(request.getHeaders(h)))));

        final String domainType = request.getHeader("x-domain-type");
        // With no x-domain-type header, no domain type is set on the builder and the principal
        // stays as found.
        if (!Strings.isNullOrEmpty(domainType)) {
            DomainType requestDomainType = DomainType.lookup(domainType);
            builder.withDomainType(requestDomainType);
            p = getPrincipalByDomainType(request, requestDomainType, p);
        }

        builder.withPrincipal(p);

        return builder.build();
    }

    /**
     * Only EDGE requests with a non-empty x-edge-region change the principal. A UserPrincipal
     * becomes an EdgeUserPrincipal with the same zuid and the same session user, or null when
     * there is none. Any other principal or domain is returned unchanged.
     */
    private Principal getPrincipalByDomainType(HttpServletRequest request, DomainType requestDomainType, Principal p) {
        if (requestDomainType == DomainType.EDGE) {
            String edgeRegionHeader = request.getHeader("x-edge-region");
            if (!Strings.isNullOrEmpty(edgeRegionHeader) && p instanceof UserPrincipal) {
                UserPrincipal user = (UserPrincipal) p;
                p = EdgeUserPrincipal.builder().setIamUser(user.getIamUser().isPresent() ? (User) user.getIamUser().get() : null).setZuid(user.getZuid()).build();
            }
        }

        return p;
    }

    /**
     * Checked exception used only inside this class to carry an ErrorType from the lookup helpers
     * to doGet, which turns it into a 404 or 409. It has no message or cause, only the type.
     */
    private static class ObjectServletException extends Exception {
        ErrorType type;

        public ObjectServletException(ErrorType type) {
            this.type = type;
        }

        public ErrorType getType() {
            return type;
        }
    }
}
