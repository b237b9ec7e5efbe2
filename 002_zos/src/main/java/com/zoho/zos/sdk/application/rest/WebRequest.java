/*
 * Holds one request's headers, request id, dataspace id, calling principal, target resource, extra
 * parameter, operation type and overwrite flag. These values are set once through the nested
 * Builder and are then only read through getters. toBuilder copies them into a fresh Builder so a
 * changed copy can be built without touching the original. getObject turns an ObjectResource into
 * a ZOSObject by looking up bucket and object services for the request's dataspace, and it caches
 * the result on this instance.
 */
package com.zoho.zos.sdk.application.rest;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.sdk.application.rest.principal.Principal;
import com.zoho.zos.sdk.application.rest.resources.ObjectResource;
import com.zoho.zos.sdk.application.rest.resources.Resource;

import java.util.List;
import java.util.Map;

/**
 * This class represents a web request with immutable properties such as headers, request ID, data space ID, principal, resource,
 * extra parameter, operation type, and overwrite request status. It also provides methods for building and
 * modifying instances of this class, as well as retrieving the associated ZOSObject if applicable.
 */
public class WebRequest {

  /**
   * Immutable Field
   */
  private final Map<String, List<String>> headers;
  private final String requestId;
  private final String dataspaceId;
  private final Resource resource;
  private final String extraParam;
  private final Principal principal;
  private final OperationType operationType;
  private final boolean isOverwriteRequested;

  /**
   * Mutable Field
   */
  private  ZOSObject object;

  /**
   * Copies every builder field except the cached object, which starts as null and is filled later
   * by getObject.
   */
  private WebRequest(Builder builder) {
    this.headers = builder.headers;
    this.requestId = builder.requestId;
    this.dataspaceId = builder.dataspaceId;
    this.principal = builder.principal;
    this.resource = builder.resource;
    this.extraParam = builder.extraParam;
    this.operationType = builder.operationType;
    this.isOverwriteRequested = builder.isOverwriteRequested;
  }

  /**
   * Returns the same map the builder was given, not a copy, so changes made by callers show up in
   * every request built from that map.
   */
  public Map<String, List<String>> getHeaders() {
    return headers;
  }

  public String getRequestId() {
    return requestId;
  }

  public String getDataspace() {
    return dataspaceId;
  }

  public String getExtraParam() {
    return extraParam;
  }

  public Principal getPrincipal() {
    return principal;
  }

  public Resource getResource() {
    return resource;
  }

  public OperationType getOperationType() {
    return operationType;
  }

  public boolean isOverwriteRequested() {
    return isOverwriteRequested;
  }

  /**
   * Does a lookup only while nothing is cached and the resource is an ObjectResource; any other
   * resource type, or a null resource, makes it return null. If find returns null, nothing is
   * cached and the next call looks up again.
   */
  public ZOSObject getObject() throws StratusException {
    if (object == null) {
      if(getResource() instanceof ObjectResource) {
        ObjectResource objectResource = (ObjectResource) getResource();
        String bucketName = objectResource.getBucketName();
        String objectKey = objectResource.getObjectKey();
        // A missing version is passed to find as null rather than as an empty string.
        String objectVersion=null;
        if (objectResource.getObjectVersion().isPresent()) {
          objectVersion = objectResource.getObjectVersion().get();
        }
        try {
          // Both services are looked up for this request's dataspace, so two requests with
          // different dataspace ids resolve the same bucket name against different stores.
          ObjectService objectService = BeanManager.lookup("ObjectService", ObjectService.class, getDataspace());
          BucketService bucketService = BeanManager.lookup("BucketService", BucketService.class, getDataspace());
          ZOSBucket bucket = bucketService.lookupByName(bucketName);
          object = objectService.find(bucket, objectKey, objectVersion);
        } catch (Exception e) {
          throw new StratusException(e);
        }
      }
    }
    return object;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Leaves the cached object out, so a request built from this builder runs its own lookup on
   * first use; the headers map and the resource are shared, not copied.
   */
  public Builder toBuilder() {
    Builder builder = new Builder();
    builder.headers = headers;
    builder.requestId = requestId;
    builder.dataspaceId = dataspaceId;
    builder.resource = this.resource;
    builder.principal=this.principal;
    builder.extraParam = extraParam;
    builder.operationType = operationType;
    builder.isOverwriteRequested = isOverwriteRequested;
    return builder;
  }

  /**
   * Fields left unset stay null, and the overwrite flag stays false, because build checks nothing.
   */
  public static final class Builder {
    private Map<String, List<String>> headers;
    private String requestId;
    private String dataspaceId;
    private Principal principal;
    private Resource resource;
    private String extraParam;
    private OperationType operationType;
    private boolean isOverwriteRequested;

    private Builder() {
      // Restrict constructor access
    }

    public Builder id(String id) {
      this.requestId = id;
      return this;
    }

    public Builder withHeaders(Map<String, List<String>> headers) {
      this.headers = headers;
      return this;
    }

    public Builder dataspace(String dataspaceId) {
      this.dataspaceId = dataspaceId;
      return this;
    }

    public Builder withResource(Resource resource) {
      this.resource = resource;
      return this;
    }

    public Builder withPrincipal(Principal principal) {
      this.principal = principal;
      return this;
    }

    public Builder withExtraParam(String extraParam) {
      this.extraParam = extraParam;
      return this;
    }

    public Builder withOperationType(OperationType operationType) {
      this.operationType = operationType;
      return this;
    }

    public Builder withOverwriteRequested(boolean isOverwriteRequested) {
      this.isOverwriteRequested = isOverwriteRequested;
      return this;
    }

    public WebRequest build() {
      return new WebRequest(this);
    }
  }
}
