/*
 * Adapts a StratusClientHandler that works with the older com.zoho.zos.sdk.application.WebRequest
 * to the RestAuthorizationHandler contract by converting requests in both directions.
 * authorizeWebRequest turns the incoming request into the older form, asks the wrapped handler for
 * an encryption key and then for an allow or deny decision, and returns both in an
 * AuthorizationResult. intercept converts the request and lets the wrapped handler rewrite it. It
 * converts back only when a different instance is returned, restoring the operation type and
 * overwrite flag that the older form does not carry.
 */
package com.zoho.zos.sdk.application.rest;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.sdk.application.StratusClientHandler;
import com.zoho.zos.sdk.application.ZService;
import com.zoho.zos.sdk.application.rest.principal.AnonymousPrincipal;
import com.zoho.zos.sdk.application.rest.principal.NimbusPrincipal;
import com.zoho.zos.sdk.application.rest.principal.PrincipalType;
import com.zoho.zos.sdk.application.rest.principal.UserPrincipal;
import com.zoho.zos.sdk.application.rest.principal.ZServicePrincipal;
import com.zoho.zos.sdk.application.rest.resources.BucketResource;
import com.zoho.zos.sdk.application.rest.resources.ObjectResource;
import com.zoho.zos.sdk.application.rest.resources.ResourceType;

public class LegacyAuthorizationHandler extends RestAuthorizationHandler {

    private final StratusClientHandler legacyHandler;

    public LegacyAuthorizationHandler(StratusClientHandler legacyHandler) {
        this.legacyHandler = legacyHandler;
    }

    /**
     * operationType and isOverwrite come from the caller because the older request does not hold
     * them.
     */
    public WebRequest convertV1RequestToV2(com.zoho.zos.sdk.application.WebRequest request, OperationType operationType, boolean isOverwrite) {

        WebRequest.Builder builder = WebRequest.builder().id(request.getRequestId());

        // Only HEAD_BUCKET maps to a bucket resource; every other operation becomes an object
        // resource carrying the key and version.
        if(operationType == OperationType.HEAD_BUCKET) {
            builder.withResource(
                BucketResource.builder()
                    .withBucketName(request.getRequestedBucket())
                    .build()
            );
        } else {
            builder.withResource(
                ObjectResource.builder()
                    .withBucketName(request.getRequestedBucket())
                    .withObjectKey(request.getRequestedKey())
                    .withObjectVersion(request.getRequestedKeyVersion())
                    .build()
            );
        }

        builder.dataspace(request.getDataspace())
            .withExtraParam(request.getExtraParam())
            .withOperationType(operationType)
            .withHeaders(request.getHeaders())
            .withOverwriteRequested(isOverwrite);

        // Checks run in this order, so a request flagged both as from a ZService and as anonymous
        // becomes a ZService principal; a user principal is the fallback when no flag matches.
        if (request.isFromZService()) {
            builder.withPrincipal(
                ZServicePrincipal.builder()
                    .withName(request.getZService().getName())
                    .build()
            );
        } else if (request.isNimbusRequest()) {
            builder.withPrincipal(NimbusPrincipal.builder().build());
        } else if (request.isAnonymousRequest()) {
            builder.withPrincipal(AnonymousPrincipal.builder().build());
        } else {
            builder.withPrincipal(
                UserPrincipal.builder()
                    .setZuid(request.getZuid())
                    .setIamUser(request.getUser())
                    .build()
            );
        }

        if(request.getExtraParam() != null) {
            builder.withExtraParam(request.getExtraParam());
        }
        return builder.build();
    }

    /**
     * Inverse mapping: the older request has no operation type or overwrite field, so those are
     * dropped here and must be supplied again by whoever converts back.
     */
    public com.zoho.zos.sdk.application.WebRequest convertV2RequestToV1(WebRequest v2WebRequest) {
        com.zoho.zos.sdk.application.WebRequest.Builder builder = com.zoho.zos.sdk.application.WebRequest.builder().id(v2WebRequest.getRequestId())
            .withHeaders(v2WebRequest.getHeaders()).dataspace(v2WebRequest.getDataspace());

        if(v2WebRequest.getResource().getResourceType() == ResourceType.BUCKET) {
            BucketResource resource = (BucketResource) v2WebRequest.getResource();
            builder.requestedBucket(resource.getBucketName());
            // Bucket requests get an empty key, not null.
            builder.requestedKey("");
        } else {
            ObjectResource resource = (ObjectResource) v2WebRequest.getResource();
            builder.requestedBucket(resource.getBucketName()).requestedKey(resource.getObjectKey());
            // The version is set only when the Optional holds one; otherwise the older request
            // keeps its builder default.
            if(resource.getObjectVersion().isPresent()) {
                builder.requestedKeyVersion(resource.getObjectVersion().get());
            }
        }

        PrincipalType principalType = v2WebRequest.getPrincipal().getType();
        switch (principalType) {
            case USER:
                UserPrincipal userPrincipal = (UserPrincipal) v2WebRequest.getPrincipal();
                builder.withZuid(userPrincipal.getZuid());
                // The IAM user is copied only when present, while the zuid always is.
                userPrincipal.getIamUser().ifPresent(builder::fromUser);
                break;
            case Z_SERVICE:
                ZServicePrincipal zServicePrincipal = (ZServicePrincipal) v2WebRequest.getPrincipal();
                builder.fromZService(
                        ZService.builder()
                                .withName(zServicePrincipal.getServiceName())
                                .build()
                );
                break;
            case NIMBUS:
                builder.fromNimbus();
                break;
            case ANONYMOUS:
                builder.asAnonymous();
                break;
            // Any principal type not handled above throws.
            default:
                throw new RuntimeException("Invalid request principal type");
        }

        if(v2WebRequest.getExtraParam() != null) {
            builder.withExtraParam(v2WebRequest.getExtraParam());
        }

        return builder.build();
    }

    @Override
    public AuthorizationResult authorizeWebRequest(WebRequest webRequest) {

        com.zoho.zos.sdk.application.WebRequest v1WebRequest = convertV2RequestToV1(webRequest);

        // The key lookup runs before the decision, so it happens even for operations that
        // getAuthStatus then rejects with an exception.
        long encryptionDecryptionKey = getEncryptionKey(v1WebRequest);
        boolean isAllowed = getAuthStatus(v1WebRequest, webRequest.getOperationType());

        return AuthorizationResult.builder()
            .withResultType(isAllowed ? ResultType.ALLOW : ResultType.DENY)
            .withEncryptionDecryptionKey(encryptionDecryptionKey)
            .build();
    }

    @Override
    public WebRequest intercept(WebRequest request) {
        com.zoho.zos.sdk.application.WebRequest input = convertV2RequestToV1(request);
        com.zoho.zos.sdk.application.WebRequest output = legacyHandler.intercept(input);
        // Reference comparison: a wrapped handler that returns its input unchanged yields the
        // original request, not a rebuilt copy.
        if(input == output) {
            return request;
        } else {
            return convertV1RequestToV2(output, request.getOperationType(), request.isOverwriteRequested());
        }
    }

    public boolean getAuthStatus(com.zoho.zos.sdk.application.WebRequest webRequest, OperationType operationType) {

        // Only downloads and uploads are routed to the wrapped handler; every other operation type
        // throws UnsupportedOperationException.
        switch (operationType) {
            case GET_OBJECT:
                return legacyHandler.authorizeDownload(webRequest);
            case PUT_OBJECT:
                return legacyHandler.authorizeUpload(webRequest);
            default:
                throw new UnsupportedOperationException("Operation is not supported by current handler, implement RestAuthorizationHandler class");
        }
    }

    public long getEncryptionKey(com.zoho.zos.sdk.application.WebRequest webRequest) {
        // The wrapped handler gets a bucket with only its name set and is always asked for the
        // SSE_ZOS type.
        ZOSBucket bucket = new ZOSBucket();
        bucket.setName(webRequest.getRequestedBucket());
        Object keyObject = legacyHandler.getEncryptionDecryptionKey(webRequest, bucket, webRequest.getRequestedKey(), EncryptionType.SSE_ZOS);

        // A missing key becomes 0; any other value must be a Long, since the cast unboxes it and
        // any other type throws ClassCastException.
        if(keyObject == null) {
            return 0;
        } else {
            return (long)keyObject;
        }
    }

}
