/*
 * Carries one request's headers, id, dataspace, resource, principal, operation type, overwrite
 * flag and domain type, set through the nested Builder and read through getters. getObject turns
 * an ObjectResource into a stored object by looking up the bucket and object services for the
 * request's dataspace, then keeps the result on the instance. toBuilder moves the builder-set
 * fields into a fresh Builder so a variant request can be derived. The cached object is not among
 * them, so a derived request does its own lookup.
 */
package com.zoho.zos.sdk.application.rest;

import com.zoho.stratus.bridge.DomainType;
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
 * Fields are set once from the Builder. Only the object is filled in later, by getObject.
 */
public class WebRequest {
    private final Map<String, List<String>> headers;
    private final String requestId;
    private final String dataspaceId;
    private final Resource resource;
    private final String extraParam;
    private final Principal principal;
    private final OperationType operationType;
    private final boolean isOverwriteRequested;
    /**
     * Not final, but in this class only the constructor assigns it.
     */
    private DomainType domainType;
    /**
     * Cached result of getObject. It stays null until a lookup returns an object.
     */
    private ZOSObject object;

    /**
     * References are taken as is. The headers map is the one passed to withHeaders, so later
     * changes to that map show through getHeaders.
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
        this.domainType = builder.domainType;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * The same id scopes both service lookups in getObject.
     */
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

    public DomainType getDomainType() {
        return domainType;
    }

    /**
     * Looks up and caches the object named by an ObjectResource. Any other resource type returns
     * null. A null from find is not cached, so the lookup repeats on the next call.
     */
    public ZOSObject getObject() throws StratusException {
        if (this.object == null) {
            // A request built without a resource fails this check, so getObject returns null
            // without any lookup.
            if (this.getResource() instanceof ObjectResource) {
                ObjectResource objectResource = (ObjectResource) this.getResource();
                // These reads and the version Optional below sit outside the try block, so an
                // exception from them reaches the caller unwrapped.
                String bucketName = objectResource.getBucketName();
                String objectKey = objectResource.getObjectKey();
                String objectVersion = null;
                // An absent version is passed to find as null.
                if (objectResource.getObjectVersion().isPresent()) {
                    objectVersion = objectResource.getObjectVersion().get();
                }
                try {
                    // Both services are looked up on each uncached call, scoped to this request's
                    // dataspace.
                    ObjectService objectService = BeanManager.lookup("ObjectService", ObjectService.class, this.getDataspace());
                    BucketService bucketService = BeanManager.lookup("BucketService", BucketService.class, this.getDataspace());
                    // The bucket is resolved first because find takes the bucket entity rather
                    // than its name.
                    ZOSBucket bucket = bucketService.lookupByName(bucketName);
                    this.object = objectService.find(bucket, objectKey, objectVersion);
                } catch (Exception e) {
                    throw new StratusException(e);
                }
            }
        }
        return this.object;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The new builder shares this request's headers map, resource and principal instances rather
     * than copies of them.
     */
    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.headers = this.headers;
        builder.requestId = this.requestId;
        builder.dataspaceId = this.dataspaceId;
        builder.resource = this.resource;
        builder.principal = this.principal;
        builder.extraParam = this.extraParam;
        builder.operationType = this.operationType;
        builder.isOverwriteRequested = this.isOverwriteRequested;
        builder.domainType = this.domainType;
        // The cached object is not copied, so a request built from this builder runs its own
        // lookup in getObject even when this request already holds one.
        return builder;
    }

    /**
     * Every field is optional and build() checks nothing. Unset references stay null, and the
     * overwrite flag defaults to false.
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
        private DomainType domainType;

        /**
         * Private, so builder() and toBuilder() are the only ways to obtain one.
         */
        private Builder() {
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

        public Builder withDomainType(DomainType domainType) {
            this.domainType = domainType;
            return this;
        }

        /**
         * Each call makes a new WebRequest from the builder's current state. Several requests
         * built from one builder share the same headers map, resource and principal instances.
         */
        public WebRequest build() {
            return new WebRequest(this);
        }
    }
}
