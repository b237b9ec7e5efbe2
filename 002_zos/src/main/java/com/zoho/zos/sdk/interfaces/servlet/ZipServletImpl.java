/*
 * Serves a POST that names objects in one bucket and answers with their storage metadata for
 * zipping. doPost deserializes a ZipPayLoad from the body, builds a WebRequest from headers and
 * payload, and asks the configured authorization handler to allow it. It then looks up
 * BucketService and ObjectService for the request's dataspace and fetches candidate objects by
 * prefixes or by key and version. It trims them to size and count limits and serializes one
 * MetadataMessage per kept object, plus a last index. The authorization result and both services
 * are instance state that doPost sets before populateMessage and setEncryptionInfoIfRequired read
 * them.
 */
package com.zoho.zos.sdk.interfaces.servlet;

import com.adventnet.iam.IAMUtil;
import com.zoho.stratus.bridge.MessageBodySerializationException;
import com.zoho.stratus.bridge.MetadataMessage;
import com.zoho.stratus.bridge.ZipPayLoad;
import com.zoho.stratus.bridge.ZipPayLoadSerializer;
import com.zoho.stratus.util.Streams;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.commons.entity.object.ZOSObject;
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
import com.zoho.zos.sdk.application.rest.principal.NimbusPrincipal;
import com.zoho.zos.sdk.application.rest.principal.Principal;
import com.zoho.zos.sdk.application.rest.principal.UserPrincipal;
import com.zoho.zos.sdk.application.rest.principal.ZServicePrincipal;
import com.zoho.zos.sdk.application.rest.resources.ObjectVersion;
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
 * <p>
 *  Metadata servlet for the zip objects operation
 * </p>
 */
@SuppressWarnings("serial")
public class ZipServletImpl extends HttpServlet {

  private static final Logger LOG = Logger.getLogger(ZipServletImpl.class.getName());
  /**
   * Response header that carries the handler's error text on a 403.
   */
  private static final String CUSTOM_ERROR_MESSAGE = "x-custom-error-message";

  private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);

  /**
   * Built during field initialization, so it must stay declared after configurationService, which
   * getHandler reads; swapping the two would leave configurationService null when getHandler runs.
   */
  private final RestAuthorizationHandler clientHandler = getHandler();

  /**
   * Set by doPost for each request and read later by populateMessage and
   * setEncryptionInfoIfRequired for cache control and the encryption id.
   */
  private AuthorizationResult authorizationResult;

  /**
   * Byte ceiling for one zip, read once when the class loads; findObjectsToZip stops before the
   * running content length would reach it.
   */
  private static final long MAX_ZIP_SIZE = CoreUtil.getMaxZipSize();

  /**
   * Bound to a dataspace in initializeServices and null until that runs.
   */
  private BucketService bucketService;
  private ObjectService objectService;
  private static final String PROTO_CONTENT_TYPE = "application/x-zos-meta-proto";

  /**
   * Picks the handler from the configured class name: an empty name or a class that cannot be
   * loaded falls back to DefaultAuthorizationHandler, a StratusClientHandler is wrapped in
   * LegacyAuthorizationHandler, a RestAuthorizationHandler is used directly, and any other type
   * makes construction fail with a RuntimeException.
   */
  private RestAuthorizationHandler getHandler() {
    if (configurationService.getHandlerImpl().isEmpty()) {
      LOG.info("Stratus Client Handler is not configured - REST API requests will be denied.");
      return new DefaultAuthorizationHandler();
    }
    Object implementation = ApiImplLoader.getImplementation(configurationService.getHandlerImpl(), Object.class);
    if (implementation == null) {
      LOG.warning("Provided class for Stratus Client Handler could not be found. REST API requests will be denied.");
      return new DefaultAuthorizationHandler();
    }
    if (implementation instanceof StratusClientHandler) {
      StratusClientHandler handler = (StratusClientHandler) implementation;
      return new LegacyAuthorizationHandler(handler);
    } else if (implementation instanceof RestAuthorizationHandler) {
      return (RestAuthorizationHandler) implementation;
    } else {
      throw new RuntimeException("Invalid client handler, not an instance of RestAuthorizationHandler");
    }
  }

  /**
   * Any lookup failure is rethrown as StratusException, which doPost turns into a 500.
   */
  private void initializeServices(String targetDataspace) throws StratusException {
    try {
      bucketService = BeanManager.lookup("BucketService", BucketService.class, targetDataspace);
      objectService = BeanManager.lookup("ObjectService", ObjectService.class, targetDataspace);
    } catch (Exception e) {
      throw new StratusException("Unable to lookup beans", e);
    }
  }

  /**
   * Ends with 500 for an unreadable body or a lookup or persistence failure, 403 when the handler
   * denies, 404 when the bucket is missing, and otherwise 200 with the serialized metadata.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    ZipPayLoad payLoad;
    int lastIndex = 0;

    try {
      // The whole body is read into memory before deserialization; a read or parse failure ends
      // with 500 and no body.
      byte[] requestBody = Streams.readAll(req.getInputStream());
      payLoad = ZipPayLoadSerializer.deserialize(requestBody);
    } catch (IOException | MessageBodySerializationException e) {
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }

    WebRequest webRequest = bootstrapRequest(req, payLoad);
    LOG.info(String.format("received object meta request %s", webRequest.getRequestId()));

    // Authorization runs before any service lookup, so a denied request never reaches bucket or
    // object queries.
    authorizationResult = clientHandler.authorizeWebRequest(webRequest);
    // A key of -1 is replaced by the dataspace id parsed as a long; a missing or non-numeric
    // x-dataspace-id makes Long.parseLong throw here, before the deny check.
    if (authorizationResult.getEncryptionDecryptionKey() == -1) {
      authorizationResult = authorizationResult.toBuilder().withEncryptionDecryptionKey(Long.parseLong(webRequest.getDataspace())).build();
    }
    if (authorizationResult.getResultType() == ResultType.DENY) {
      LOG.info(String.format("Request %s denied by service", webRequest.getRequestId()));
      resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
      if (authorizationResult.getErrorMessage() != null) {
        resp.setHeader(CUSTOM_ERROR_MESSAGE, authorizationResult.getErrorMessage());
      }
      return;
    }

    List<MetadataMessage> messageList = new ArrayList<>();
    try {
      initializeServices(webRequest.getDataspace());

      ZipObjectsResource resource = (ZipObjectsResource) webRequest.getResource();
      String bucketName = resource.getBuketName();
      ZOSBucket bucket = bucketService.lookupByName(bucketName);

      if (bucket == null) {
        LOG.info(() -> String.format("Bucket [%s] not found", bucketName));
        throw new ZipServletException(ErrorType.BUCKET_NOT_FOUND);
      }

      List<ZOSObject> objectList;
      // A non-empty prefix list takes precedence over the explicit object list, the same choice
      // getResourceByRequest makes; startIndex, lastIndex and beforeTimeStamp are passed to either
      // query.
      if(payLoad.getPrefixes() != null && !payLoad.getPrefixes().isEmpty()) {
        objectList =
                 objectService.findObjectsByPrefix(bucketName, payLoad.getStartIndex(), payLoad.getLastIndex(), payLoad.getBeforeTimeStamp(), payLoad.getPrefixes());
      }else {
        objectList =
                 objectService.findObjects(bucketName, payLoad.getStartIndex(), payLoad.getLastIndex(), payLoad.getBeforeTimeStamp(), payLoad.getObjects());
      }

      // Trimming keeps only a leading run of the fetched list, so objects past the cut are not in
      // this response.
      List<ZOSObject> objectsToZip = findObjectsToZip(objectList);
      // The start index advanced by the number of objects actually kept, e.g. startIndex 1000 with
      // 500 kept gives 1500, so the response reports where this batch ended.
      lastIndex = payLoad.getStartIndex() + objectsToZip.size();

      for (ZOSObject object : objectsToZip) {
        MetadataMessage metadataMessage = populateMessage(object, bucket);
        messageList.add(metadataMessage);
      }
    } catch (StratusException | PersistenceException e) {
      LOG.log(Level.SEVERE, String.format("Unable to generate metadata for request %s", webRequest.getRequestId()), e);
      resp.setStatus(500);
      return;
    } catch (ZipServletException e) {
      // Only the two not-found types map to 404; any other type escapes as
      // UnsupportedOperationException.
      switch (e.getType()) {
        case BUCKET_NOT_FOUND :
        case OBJECT_NOT_FOUND :
          resp.setStatus(404);
          return;
        default :
          throw new UnsupportedOperationException();
      }
    }

    // The response reuses the ZipPayLoad type, carrying just the messages and the last index.
    ZipPayLoad responsePayLoad = new ZipPayLoad();
    responsePayLoad.setMetadataMessages(messageList);
    responsePayLoad.setLastIndex(lastIndex);
    byte[] response_body = ZipPayLoadSerializer.serialize(responsePayLoad);

    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentType(PROTO_CONTENT_TYPE);
    resp.getOutputStream().write(response_body);
    resp.flushBuffer();

  }

  /**
   * Copies the object's bucket identity, key, version, storage location, content attributes and
   * user metadata into a message; cache control comes from the authorization result and encryption
   * fields from the bucket settings, so authorizationResult must already be set.
   */
  private MetadataMessage populateMessage(ZOSObject object, ZOSBucket bucket){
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
    message.setCompressionType(object.getCompressionType().id());
    message.setCompressedLength(object.getCompressedLength());
    message.setEncrypted(object.isEncrypted());
    message.setUpdatedAt(object.getUpdatedAt());
    message.setUploadedAt(object.getUploadedAt());
    message.setUserMetadata(object.getObjectUserMetadata());
    message.setBigFile(object.isBigFile());
    // Cache control stays unset when the handler gave none.
    if (authorizationResult.getCacheControl() != null) {
      message.setCacheControl(authorizationResult.getCacheControl());
    }
    setEncryptionInfoIfRequired(message, bucket);
    return message;
  }

  /**
   * Uses the x-request-id, x-bucket, x-dataspace-id, x-extra-param and x-overwrite headers, the
   * payload-derived resource and the resolved principal; overwrite counts as requested only when
   * x-overwrite is "true" in any letter case.
   */
  private WebRequest bootstrapRequest(HttpServletRequest request, ZipPayLoad payLoad) {
    boolean isOverwriteRequested = "true".equalsIgnoreCase(request.getHeader("x-overwrite"));

    WebRequest.Builder builder = WebRequest.builder()
            .id(request.getHeader("x-request-id"))
            .withResource(getResourceByRequest(request, payLoad))
            .dataspace(request.getHeader("x-dataspace-id"))
            .withExtraParam(request.getHeader("x-extra-param"))
            .withOperationType(OperationType.ZIP_OBJECTS)
            .withOverwriteRequested(isOverwriteRequested)
            .withPrincipal(getPrincipalByRequest(request));
    // Every request header is also passed along, each name mapped to the full list of its values.
    builder.withHeaders(Collections.list(request.getHeaderNames()).stream()
            .collect(Collectors.toMap(Function.identity(), h -> Collections.list(request.getHeaders(h)))));

    return builder.build();
  }

  /**
   * Names the bucket from the x-bucket header and lists the payload's prefixes when there are any,
   * otherwise each bridge ObjectVersion converted to the REST ObjectVersion with the same key and
   * version.
   */
  private Resource getResourceByRequest(HttpServletRequest request, ZipPayLoad payLoad) {
    ZipObjectsResource.Builder builder = ZipObjectsResource.builder();
    if(payLoad.getPrefixes() != null && !payLoad.getPrefixes().isEmpty()) {
      List<String> prefixList = new ArrayList<>();
      for(String prefix : payLoad.getPrefixes()){
        prefixList.add(prefix);
      }
      builder.withBucketName(request.getHeader("x-bucket")).withPrefix(prefixList);
    }
    else {
      List<ObjectVersion> objectVersionList = new ArrayList<>();
      for(com.zoho.stratus.bridge.ObjectVersion version: payLoad.getObjects()) {
        ObjectVersion objectVersion = ObjectVersion.builder().withKey(version.getKey()).withVersion(version.getVersion())
                                                               .build();
        objectVersionList.add(objectVersion);
      }
      builder.withBucketName(request.getHeader("x-bucket")).withObjectVersionList(objectVersionList);
    }
    return builder.build();
  }

  /**
   * Precedence is the current IAM user, then an x-zuid header, then an x-principal-service header,
   * then a NIMBUS_REQUEST header, and anonymous when none is present.
   */
  private Principal getPrincipalByRequest(HttpServletRequest request) {
    if (IAMUtil.getCurrentUser() != null) {
      return UserPrincipal.builder().setIamUser(IAMUtil.getCurrentUser()).setZuid(IAMUtil.getCurrentUser().getZuid()).build();
    }
    if (request.getHeader("x-zuid") != null) {
      return UserPrincipal.builder().setZuid(request.getHeader("x-zuid")).build();
    }
    if (request.getHeader("x-principal-service") != null) {
      return ZServicePrincipal.builder().withName(request.getHeader("x-principal-service")).build();
    }
    if (request.getHeader("NIMBUS_REQUEST") != null) {
      return NimbusPrincipal.builder().build();
    }
    return AnonymousPrincipal.builder().build();
  }

  /**
   * Takes objects in order until the next one would bring the total content length to MAX_ZIP_SIZE
   * or more, or 500 are already taken, and stops there without trying later smaller objects.
   */
  private List<ZOSObject> findObjectsToZip(List<ZOSObject> objectsList) {

    int maxKeys = 500;
    List<ZOSObject> zipObject = new ArrayList<>();

    long totalSizeBytes = 0L;
    int totalObjectCount = 0;

    for (ZOSObject object : objectsList) {
      // With a limit of 100 bytes and lengths 40, 50, 30: totals 40 and 90 stay below 100, but 90
      // + 30 = 120 reaches it, so two objects are kept; an empty input returns an empty list.
      if (totalSizeBytes + object.getContentLength() >= MAX_ZIP_SIZE || totalObjectCount >= maxKeys) {
        LOG.severe(() -> String.format("Size of target zip exceeds the maximum threshold [%d]", MAX_ZIP_SIZE));
        break;
      }
      zipObject.add(object);
      ++totalObjectCount;
      totalSizeBytes += object.getContentLength();
    }
    return zipObject;
  }

  /**
   * Buckets without default encryption get type NONE; otherwise the message gets the EAR refresh
   * token from configuration, type SSE_ZOS, and the authorization result's encryption key as its
   * encryption id.
   */
  private void setEncryptionInfoIfRequired(MetadataMessage message, ZOSBucket bucket) {

    if (!bucket.isDefaultEncryptionEnabled()) {
      message.setEncryptionType(EncryptionType.NONE.getType());
      return;
    }

    // A missing or empty token raises IllegalArgumentException, which doPost does not catch, so it
    // propagates out of the servlet.
    String earToken = configurationService.getEarRefreshToken();
    if (earToken == null || earToken.isEmpty()) {
      throw new IllegalArgumentException("EAR Refresh token is not available in both configuration.properties and stratus.properties file.");
    }
    message.setKmsRefreshToken(earToken);
    message.setEncryptionType(EncryptionType.SSE_ZOS.getType());
    message.setEncryptionId(authorizationResult.getEncryptionDecryptionKey());
  }

  /**
   * Reasons a lookup can end the request early; doPost maps both to 404.
   */
  private enum ErrorType {
    BUCKET_NOT_FOUND,
    OBJECT_NOT_FOUND,
  }

  /**
   * Checked exception that carries an ErrorType from the lookup code to doPost's catch block.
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
