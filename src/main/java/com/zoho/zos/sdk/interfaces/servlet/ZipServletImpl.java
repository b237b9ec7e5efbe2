/*
 * Answers a POST that asks for the metadata needed to build a zip of stored objects. doPost reads
 * a serialized ZipPayLoad from the body and turns request headers into a WebRequest with a
 * principal and a ZipObjectsResource. It authorizes that request through a handler chosen once
 * from configuration, then loads the bucket and matching objects through services looked up for
 * the request's dataspace. It picks objects within count and size limits, lets an optional zip
 * handler rename entries, and replies with one MetadataMessage per object plus the index the
 * caller should resume from. authorizationResult and the two service fields are instance state
 * written in doPost and read by the helpers it calls.
 */
package com.zoho.zos.sdk.interfaces.servlet;

import com.adventnet.iam.IAMUtil;
import com.zoho.stratus.bridge.DomainType;
import com.zoho.stratus.bridge.MessageBodySerializationException;
import com.zoho.stratus.bridge.MetadataMessage;
import com.zoho.stratus.bridge.ObjectVersion;
import com.zoho.stratus.bridge.ZipPayLoad;
import com.zoho.stratus.bridge.ZipPayLoadSerializer;
import com.zoho.stratus.util.Streams;
import com.zoho.stratus.util.Strings;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.entity.object.zip.ZipEntry;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.sdk.application.ApiImplLoader;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.CoreUtil;
import com.zoho.zos.sdk.application.StratusClientHandler;
import com.zoho.zos.sdk.application.rest.AuthorizationResult;
import com.zoho.zos.sdk.application.rest.DefaultAuthorizationHandler;
import com.zoho.zos.sdk.application.rest.LegacyAuthorizationHandler;
import com.zoho.zos.sdk.application.rest.OperationType;
import com.zoho.zos.sdk.application.rest.RestAuthorizationHandler;
import com.zoho.zos.sdk.application.rest.ResultType;
import com.zoho.zos.sdk.application.rest.WebRequest;
import com.zoho.zos.sdk.application.rest.principal.AnonymousPrincipal;
import com.zoho.zos.sdk.application.rest.principal.EdgeUserPrincipal;
import com.zoho.zos.sdk.application.rest.principal.NimbusPrincipal;
import com.zoho.zos.sdk.application.rest.principal.Principal;
import com.zoho.zos.sdk.application.rest.principal.UserPrincipal;
import com.zoho.zos.sdk.application.rest.principal.ZServicePrincipal;
import com.zoho.zos.sdk.application.rest.resources.Resource;
import com.zoho.zos.sdk.application.rest.resources.ZipObjectsResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One instance serves every POST, so the non-final fields below are overwritten on each request
 * and are read by the helper methods later in that request.
 */
public class ZipServletImpl extends HttpServlet {

    private static final Logger LOG  = Logger.getLogger(ZipServletImpl.class.getName());

    /**
     * Response header that carries the handler's denial text back to the caller on a 403.
     */
    private static final String                      CUSTOM_ERROR_MESSAGE = "x-custom-error-message";
    /**
     * Field initializers run in textual order, so configurationService must stay above
     * clientHandler, whose getHandler() reads it.
     */
    private final        ConfigurationService        configurationService = ComponentRegistry.resolve(ConfigurationService.class);
    private final        RestAuthorizationHandler    clientHandler        = getHandler();
    /**
     * Written in doPost after authorization; populateMessage and setEncryptionInfoIfRequired read
     * it, so they are only valid after that point in the same request.
     */
    private              AuthorizationResult         authorizationResult;
    /**
     * Read once when the class loads; findObjectsToZip compares the running sum of content lengths
     * against it.
     */
    private static final long                        MAX_ZIP_SIZE         = CoreUtil.getMaxZipSize();
    /**
     * Set by initializeServices for the current request's dataspace and null until the first call.
     */
    private              BucketService               bucketService;
    private              ObjectService               objectService;
    /**
     * Both values end up as a 404 in doPost.
     */
    private              enum ErrorType {BUCKET_NOT_FOUND, OBJECT_NOT_FOUND}
    private static final String                      PROTO_CONTENT_TYPE = "application/x-zos-meta-proto";

    /**
     * Resolves the authorization handler while the servlet is being constructed. No configured
     * class, or a class that cannot be loaded, falls back to DefaultAuthorizationHandler, which
     * the log text says denies requests. A legacy StratusClientHandler is wrapped in
     * LegacyAuthorizationHandler, and any other type throws, so the servlet cannot be
     * instantiated.
     */
    private RestAuthorizationHandler getHandler()
    {
        if(configurationService.getHandlerImpl().isEmpty())
        {
            LOG.info("Stratus Client Handler is not configured - REST API requests will be denied.");

            return new DefaultAuthorizationHandler();
        }

        // this could be an implementation of StratusClientHandler or RestAuthorizationHandler
        Object implementation = ApiImplLoader.getImplementation(configurationService.getHandlerImpl(), Object. class);

        if(implementation == null)
        {
            LOG.warning("Provided class for Stratus Client Handler could not be found. REST API requests will be denied.");

            return new DefaultAuthorizationHandler();
        }

        // The legacy type is checked first, so an object implementing both interfaces is wrapped
        // rather than used directly.
        if(implementation instanceof StratusClientHandler)
        {
            @SuppressWarnings("deprecation")
            StratusClientHandler handler = (StratusClientHandler) implementation;

            return new LegacyAuthorizationHandler(handler);
        }

        if(implementation instanceof RestAuthorizationHandler)
        {
            return (RestAuthorizationHandler) implementation;
        }

        throw new RuntimeException("Invalid client handler, not an instance of RestAuthorizationHandler");
    }

    /**
     * Looks up both services by bean name, scoped to the dataspace. Any lookup failure becomes a
     * StratusException, which doPost answers with a 500.
     */
    private void initializeServices(String targetDataspace) throws StratusException {
        try {
            bucketService = BeanManager.lookup("BucketService", BucketService.class, targetDataspace);
            objectService = BeanManager.lookup("ObjectService", ObjectService.class, targetDataspace);
        }
        catch(Exception e) {
            throw new StratusException("Unable to lookup beans", e);
        }
    }

    /**
     * The steps run in a fixed order: parse body, build request, authorize, check domain, load
     * objects, select and rename, then serialize. Every failure path sets a status and returns
     * before anything is written to the body.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Every path that reaches the response assigns this in the try block; the 0 only satisfies
        // definite assignment.
        int lastIndex = 0;

        ZipPayLoad payLoad;

        try
        {
            // The whole body is buffered before deserializing. A read or parse failure gives a 500
            // with no body and skips authorization entirely.
            byte [] requestBody = Streams.readAll(request.getInputStream()
            );
            payLoad             = ZipPayLoadSerializer.deserialize(requestBody);
        }
        catch(IOException | MessageBodySerializationException e)
        {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            return;
        }

        WebRequest webRequest = bootstrapRequest(request, payLoad);

        LOG.info(String.format("received object meta request %s", webRequest.getRequestId()));

        authorizationResult = clientHandler.authorizeWebRequest(webRequest);
        // -1 means the handler supplied no key, so the dataspace header parsed as a long is used
        // instead. For example, a dataspace of "42" gives key 42, which
        // setEncryptionInfoIfRequired later sends as the encryption id.
        if(authorizationResult.getEncryptionDecryptionKey() == -1)
        {
            authorizationResult = authorizationResult.toBuilder().withEncryptionDecryptionKey(Long.parseLong(webRequest.getDataspace())).build();
        }
        // A denial gives a 403 and copies the handler's message into the custom header only when
        // there is one.
        if(authorizationResult.getResultType() == ResultType.DENY)
        {
            LOG.info(String.format("Request %s denied by service", webRequest.getRequestId()));

            response.setStatus(HttpServletResponse.SC_FORBIDDEN);

            if(authorizationResult.getErrorMessage() != null)
            {
                response.setHeader(CUSTOM_ERROR_MESSAGE, authorizationResult.getErrorMessage());
            }

            return;
        }
        // Even an allowed request is refused for the resource domain unless the result explicitly
        // permits it.
        if(webRequest.getDomainType() == DomainType.RESOURCE && !authorizationResult.isAllowResourceDomainRequests()){
            LOG.info(() -> "Resource domain requests denied by service");

            response.setStatus(HttpServletResponse.SC_FORBIDDEN);

            return;
        }

        List<MetadataMessage> messageList = new ArrayList<>();

        List<ZOSObject> objectList = new ArrayList<>();

        try {

            // Must run before the bucket and object lookups below, because it sets the service
            // fields they use.
            initializeServices(webRequest.getDataspace());

            // This cast holds because getResourceByRequest always builds a ZipObjectsResource.
            ZipObjectsResource resource = (ZipObjectsResource) webRequest.getResource();

            String bucketName = resource.getBuketName();

            ZOSBucket bucket = bucketService.lookupByName(bucketName);

            if(bucket == null) {
                LOG.info(() -> String.format("Bucket [%s] not found", bucketName));

                throw new ZipServletException(ErrorType.BUCKET_NOT_FOUND);
            }

            // A null object list is treated as empty so that the key mapping in prefix mode still
            // works.
            List<ObjectVersion> objectVersionList = payLoad.getObjects() != null ? payLoad.getObjects() : new ArrayList<>();

            // With prefixes, objects are found by prefix together with the listed keys. Without
            // prefixes, only the explicitly listed object versions are fetched.
            if (payLoad.getPrefixes() != null && !payLoad.getPrefixes().isEmpty()) {
                objectList = objectService.findAllByPrefixesAndKeys(bucket, payLoad.getStartIndex(), payLoad.getLastIndex(), payLoad.getBeforeTimeStamp(), payLoad.getPrefixes(),
                        objectVersionList.stream().map(ObjectVersion::getKey).collect(Collectors.toList()));
            }
            else {
                objectList.addAll(objectService.findObjects(bucketName, payLoad.getStartIndex(), payLoad.getLastIndex(), payLoad.getBeforeTimeStamp(), payLoad.getObjects()));
            }

            // lastIndex counts the fetched entries this response covers, including skipped older
            // versions of the last zipped key. For example, start 10 and fetched [a,a,b,b,c] with
            // a and b zipped give 10+4, so the next call starts at c.
            List<ZOSObject> objectsToZip = findObjectsToZip(objectList, payLoad.isZipTopVersions());
            lastIndex = payLoad.getStartIndex() + countConsumed(objectList, objectsToZip, payLoad.isZipTopVersions());

            for (ZOSObject object : objectsToZip) {

                // The entry name starts as the stored key, so a handler that changes nothing
                // leaves the key as it is.
                ZipEntry updatedZipEntry = ZipEntry.builder().withEntryName(object.getKey()).build();

                if ((authorizationResult.getZipHandler() != null)) {

                    updatedZipEntry = authorizationResult.getZipHandler().intercept(updatedZipEntry);

                    // A renamed entry no longer points at a specific stored version, so its
                    // version is cleared and the message carries a null version id.
                    if (!updatedZipEntry.getEntryName().equals(object.getKey())) {
                        object.setVersion(null);
                    }
                }

                // The object is mutated in place, so the message built next carries the entry
                // name. A returned name without length keeps the stored key.
                object.setKey(Strings.hasLength(updatedZipEntry.getEntryName()) ? updatedZipEntry.getEntryName() : object.getKey());

                MetadataMessage metadataMessage = populateMessage(object, bucket);

                messageList.add(metadataMessage);
            }

        } catch (StratusException | PersistenceException e) {

            // Lookup and persistence errors give a 500; messages gathered so far are discarded.
            LOG.log(Level.SEVERE, String.format("Unable to generate metadata for request %s", webRequest.getRequestId()), e);

            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            return;
        }
        catch (ZipServletException e) {
            switch (e.getType()) {
                case BUCKET_NOT_FOUND:
                case OBJECT_NOT_FOUND: {
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                default: {
                    throw new UnsupportedOperationException();
                }
            }
        }

        // The response carries only the messages and the resume index; no other field of the
        // request payload is echoed back.
        ZipPayLoad responsePayLoad = new ZipPayLoad();

        responsePayLoad.setMetadataMessages(messageList);

        responsePayLoad.setLastIndex(lastIndex);

        // The status and content type are set before the body is written, and flushBuffer commits
        // the response.
        byte[] response_body = ZipPayLoadSerializer.serialize(responsePayLoad);

        response.setStatus(HttpServletResponse.SC_OK);

        response.setContentType(PROTO_CONTENT_TYPE);

        response.getOutputStream().write(response_body);

        response.flushBuffer();
    }

    /**
     * Copies bucket and object fields into a new message. Cache-control values are added only when
     * the authorization result supplies them. Encryption fields come last and may throw
     * IllegalArgumentException, which doPost's catch clauses do not handle.
     */
    private MetadataMessage populateMessage(ZOSObject object, ZOSBucket bucket) {

        MetadataMessage message = new MetadataMessage();

        message.setServiceId(configurationService.getServiceId());

        message.setBucketName(object.getBucket().getName());

        message.setBucketGUID(object.getBucket ().getGuid());

        message.setZosbId(object.getBucket ().getId());

        message.setObjectId(object.getId ());

        message.setKey(object.getKey ());

        message.setVersionId(object.getVersion ());

        message.setResourceId(object.getResourceId ());

        message.setBlockId(object.getBlockId ());

        message.setPartitionId(object.getPartitionId ());

        message.setContentType(object.getContentType ());

        message.setContentLength(object.getContentLength ());

        message.setContentLanguage(object.getContentLanguage ());

        message.setChecksum(object.getChecksum());

        message.setCompressed(object.isCompressed ());

        message.setCompressionType(object.getCompressionType().id());

        message.setCompressedLength(object.getCompressedLength ());

        message.setEncrypted(object.isEncrypted ());

        message.setUpdatedAt(object.getUpdatedAt ());

        message.setUploadedAt(object.getUploadedAt ());

        message.setUserMetadata(object.getObjectUserMetadata());

        message.setBigFile(object.isBigFile());

        if (authorizationResult.getCacheControl() != null) {

            message.setCacheControl(authorizationResult.getCacheControl());
        }
        if (authorizationResult.getNimbusCacheControl() != null) {

            message.setNimbusCacheControl(authorizationResult.getNimbusCacheControl());
        }

        setEncryptionInfoIfRequired(message, bucket);

        return message;
    }

    /**
     * Builds the WebRequest from headers: id, dataspace, extra param, bucket and overwrite flag.
     * The operation type is always ZIP_OBJECTS, and all headers are also passed on.
     */
    private WebRequest bootstrapRequest(HttpServletRequest request, ZipPayLoad payLoad) {

        // Only a case-insensitive "true" enables overwrite; a missing header means false.
        boolean isOverwriteRequested = "true".equalsIgnoreCase(request.getHeader("x-overwrite"));

        Principal principal = getPrincipalByRequest(request);

        WebRequest.Builder builder = WebRequest.builder()
                .id(request.getHeader("x-request-id"))
                .withResource(getResourceByRequest(request, payLoad))
                .dataspace(request.getHeader("x-dataspace-id"))
                .withExtraParam(request.getHeader("x-extra-param"))
                .withOperationType(OperationType.ZIP_OBJECTS)
                .withOverwriteRequested(isOverwriteRequested);

        // Maps each header name to the list of all its values; the raw Map cast matches the
        // builder's parameter type.
        builder.withHeaders((Map) Collections.list(request.getHeaderNames())
                .stream()
                .collect(Collectors.toMap(
                        Function.identity(),
                        h -> Collections.list(request.getHeaders(h))
                )));

        // The domain type is optional; when present it is recorded and may replace the principal.
        String domainType = request.getHeader("x-domain-type");

        if (!Strings.isNullOrEmpty(domainType)) {

            DomainType requestDomainType = DomainType.lookup(domainType);

            builder.withDomainType(requestDomainType);

            principal = getPrincipalByDomainType(request, requestDomainType, principal);
        }

        builder.withPrincipal(principal);

        return builder.build();
    }

    /**
     * Only an EDGE request with a non-empty x-edge-region and a UserPrincipal becomes an
     * EdgeUserPrincipal, keeping the zuid and the IAM user or null. Every other combination
     * returns the principal unchanged.
     */
    private Principal getPrincipalByDomainType(HttpServletRequest request, DomainType requestDomainType, Principal principal) {

        if (requestDomainType == DomainType.EDGE) {

            String edgeRegion = request.getHeader("x-edge-region");

            if (!Strings.isNullOrEmpty(edgeRegion) && principal instanceof UserPrincipal) {

                UserPrincipal userPrincipal = (UserPrincipal) principal;

                principal = EdgeUserPrincipal
                        .builder()
                        .setIamUser(userPrincipal.getIamUser().isPresent() ? userPrincipal.getIamUser().get() : null)
                        .setZuid(userPrincipal.getZuid())
                        .build();
            }
        }
        return principal;
    }

    /**
     * Mirrors the payload's mode: prefixes when any are present, otherwise the explicit object
     * list. In both modes the bucket name comes from the x-bucket header rather than the payload.
     */
    private Resource getResourceByRequest(HttpServletRequest request, ZipPayLoad payLoad) {

        ZipObjectsResource.Builder builder = ZipObjectsResource.builder();

        if (payLoad.getPrefixes() != null && !payLoad.getPrefixes().isEmpty()) {

            List<String> prefixList = new ArrayList<>();
            for (String prefix: payLoad.getPrefixes()) {
                prefixList.add(prefix);
            }

            builder.withBucketName(request.getHeader("x-bucket"))
                    .withPrefix(prefixList);
        } else {
            // Converts the bridge ObjectVersion into the resource-layer type with the same key and
            // version.
            List<com.zoho.zos.sdk.application.rest.resources.ObjectVersion> objectVersionList = new ArrayList<>();

            for (ObjectVersion version : payLoad.getObjects()) {
                com.zoho.zos.sdk.application.rest.resources.ObjectVersion objectVersion = com.zoho.zos.sdk.application.rest.resources.ObjectVersion
                        .builder()
                        .withKey(version.getKey())
                        .withVersion(version.getVersion())
                        .build();

                objectVersionList.add(objectVersion);
            }

            builder.withBucketName(request.getHeader("x-bucket"))
                    .withObjectVersionList(objectVersionList);
        }

        return builder.build();
    }

    /**
     * The first matching source wins: the current IAM user, then x-zuid, then x-principal-service,
     * then the presence of NIMBUS_REQUEST, otherwise anonymous.
     */
    private Principal getPrincipalByRequest(HttpServletRequest request) {

        if(IAMUtil.getCurrentUser() != null)
        {
            return UserPrincipal.builder()
                    .setIamUser(IAMUtil.getCurrentUser())
                    .setZuid(IAMUtil.getCurrentUser().getZuid())
                    .build();
        }
        if(request.getHeader("x-zuid") != null)
        {
            return UserPrincipal.builder().setZuid(request.getHeader("x-zuid")).build();
        }
        if(request.getHeader("x-principal-service") != null)
        {
            return ZServicePrincipal.builder().withName(request.getHeader("x-principal-service")).build();
        }
        if(request.getHeader("NIMBUS_REQUEST") != null)
        {
            return NimbusPrincipal.builder().build();
        }

        return AnonymousPrincipal.builder().build();
    }

    /**
     * Takes objects in order until adding the next one would make the summed content length reach
     * MAX_ZIP_SIZE, or until 500 objects are taken. It stops there rather than looking for smaller
     * later objects. If the limit were 100 bytes, sizes 40, 50 and 20 would keep the first two,
     * since 90+20 reaches 100.
     */
    private List<ZOSObject> findObjectsToZip(List<ZOSObject> objectsList, boolean isZipTopVersions) {

        int  maxKeys                       = 500;
        List<ZOSObject> zipObject   = new ArrayList<>();
        long        totalSizeBytes         = 0;
        int         totalObjectCount       = 0;
        String      previousObjectKey      = null;

        for (ZOSObject object : objectsList)
        {
            // The limit is tested before the duplicate-key skip, so an older version that would
            // never be zipped can still end the selection.
            if(totalSizeBytes + object.getContentLength() >= MAX_ZIP_SIZE || totalObjectCount >= maxKeys)
            {
                LOG.severe(() -> String.format("Size of target zip exceeds the maximum threshold [%d]", MAX_ZIP_SIZE));

                break;
            }

            // only the first object of each run of equal keys is zipped
            if (isZipTopVersions)
            {
                // Only adjacent equal keys are skipped, so this relies on versions of one key
                // arriving next to each other.
                if (object.getKey().equals(previousObjectKey))
                {
                    continue;
                }

                previousObjectKey = object.getKey ();
            }

            zipObject.add (object);

            totalObjectCount++;

            totalSizeBytes += object.getContentLength ();
        }

        return zipObject;
    }

    /**
     * Returns how many leading entries of objectList this page covers. It finds the last zipped
     * object by reference, which works because objectsToZip holds the same instances, and counts
     * through it. In top-versions mode it also counts the following entries with the same key, so
     * they are not fetched again on the next page.
     */
    private static int countConsumed(List<ZOSObject> objectList, List<ZOSObject> objectsToZip, boolean isZipTopVersions) {
        if (objectsToZip.isEmpty()) {
            return 0;
        }
        ZOSObject last = objectsToZip.get(objectsToZip.size() - 1);
        int consumed = 0;
        while (objectList.get(consumed) != last) {
            consumed++;
        }
        consumed++;
        while (isZipTopVersions && consumed < objectList.size() && objectList.get(consumed).getKey().equals(last.getKey())) {
            consumed++;
        }
        return consumed;
    }

    /**
     * Buckets without default encryption are marked NONE. Otherwise a non-empty refresh token from
     * configuration is required, and the message gets SSE_ZOS with the key from
     * authorizationResult as the encryption id. A missing token throws.
     */
    private void setEncryptionInfoIfRequired(MetadataMessage message, ZOSBucket bucket) {
        if (!bucket.isDefaultEncryptionEnabled()) {

            message.setEncryptionType(EncryptionType.NONE.getType());

            return;
        }

        // retrieve the earRefreshToken from configuration
        // if not available, throw an exception
        String earToken = configurationService.getEarRefreshToken();

        if(earToken != null && !earToken.isEmpty()) {
            message.setKmsRefreshToken(earToken);

            message.setEncryptionType(EncryptionType.SSE_ZOS.getType());

            message.setEncryptionId(authorizationResult.getEncryptionDecryptionKey());
        }
        else
        {
            throw new IllegalArgumentException("EAR Refresh token is not available in both configuration.properties and stratus.properties file.");
        }
    }

    /**
     * Checked exception that carries an ErrorType so that doPost can turn it into a status code.
     */
    private static class ZipServletException extends Exception {

        ErrorType type;

        public ZipServletException(ErrorType type) {
            this.type = type;
        }

        public ErrorType getType() {
            return type;
        }
    }
}
