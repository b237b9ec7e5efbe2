/*
 * Adapts an older StratusClientHandler to the RestAuthorizationHandler contract by translating
 * between the two WebRequest models. Each incoming request is converted to the older form. The
 * legacy handler is then asked for an encryption key and a download or upload decision, and the
 * answer is packed into an AuthorizationResult. Interception runs the same conversion, lets the
 * legacy handler rewrite the request, and converts back only when it returned a different object.
 * The older model has no operation type or overwrite flag, so both are taken from the original
 * request on the way back.
 */
package com.zoho.zos.sdk.application.rest;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.sdk.application.StratusClientHandler;
import com.zoho.zos.sdk.application.ZService;
import com.zoho.zos.sdk.application.rest.principal.AnonymousPrincipal;
import com.zoho.zos.sdk.application.rest.principal.NimbusPrincipal;
import com.zoho.zos.sdk.application.rest.principal.PrincipalType;
import com.zoho.zos.sdk.application.rest.principal.SignedUrlPrincipal;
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
     * The resource shape is chosen by operation type, not by the key: HEAD_BUCKET yields a bucket
     * resource, and every other operation an object resource with bucket, key and version. The
     * principal is picked in a fixed order (service, then Nimbus, then anonymous), and anything
     * left becomes a user principal with the zuid and IAM user.
     */
    public WebRequest convertV1RequestToV2(com.zoho.zos.sdk.application.WebRequest request,
        OperationType operationType, boolean isOverwrite) {
        WebRequest.Builder builder = WebRequest.builder().id(request.getRequestId());
        if(operationType==OperationType.HEAD_BUCKET) {
            builder.withResource(
                BucketResource.builder().withBucketName(request.getRequestedBucket()).build());
        } else {
            builder.withResource(ObjectResource.builder().withBucketName(request.getRequestedBucket())
                .withObjectKey(request.getRequestedKey())
                .withObjectVersion(request.getRequestedKeyVersion())
                .build());
        }
        builder.dataspace(request.getDataspace()).withExtraParam(request.getExtraParam()).withOperationType(operationType)
            .withHeaders(request.getHeaders())
            .withOverwriteRequested(isOverwrite);
        if (request.isFromZService()) {
            builder.withPrincipal(ZServicePrincipal.builder().withName(request.getZService().getName()).build());
        } else if (request.isNimbusRequest()) {
            builder.withPrincipal(NimbusPrincipal.builder().build());
        } else if(request.isAnonymousRequest()) {
            builder.withPrincipal(AnonymousPrincipal.builder().build());
        } else {
            builder.withPrincipal(
                UserPrincipal.builder().setZuid(request.getZuid()).setIamUser(request.getUser()).build());
        }
        if (request.getExtraParam() != null) {
            builder.withExtraParam(request.getExtraParam());
        }
        return builder.build();
    }

    /**
     * Reverses convertV1RequestToV2. A bucket resource sets an empty key, and an object resource
     * sets the version only when one is present.
     */
    public com.zoho.zos.sdk.application.WebRequest convertV2RequestToV1(WebRequest v2WebRequest) {
        com.zoho.zos.sdk.application.WebRequest.Builder builder = com.zoho.zos.sdk.application.WebRequest.builder().id(v2WebRequest.getRequestId())
            .withHeaders(v2WebRequest.getHeaders()).dataspace(v2WebRequest.getDataspace());
        if(v2WebRequest.getResource().getResourceType() == ResourceType.BUCKET) {
            BucketResource resource = (BucketResource) v2WebRequest.getResource();
            builder.requestedBucket(resource.getBucketName());
            builder.requestedKey("");
        } else {
            ObjectResource resource = (ObjectResource) v2WebRequest.getResource();
            builder
                .requestedBucket(resource.getBucketName())
                .requestedKey(resource.getObjectKey());
            if(resource.getObjectVersion().isPresent()) {
                builder.requestedKeyVersion(resource.getObjectVersion().get());
            }
        }
        // USER and EDGE_USER both map to a zuid plus an optional IAM user, so converting back with
        // convertV1RequestToV2 builds a UserPrincipal either way.
        PrincipalType principalType = v2WebRequest.getPrincipal().getType();
        switch (principalType) {
            case USER:
            case EDGE_USER:
                UserPrincipal userPrincipal = (UserPrincipal) v2WebRequest.getPrincipal();
                builder.withZuid(userPrincipal.getZuid());
                userPrincipal.getIamUser().ifPresent(builder::fromUser);
                break;
            case Z_SERVICE:
                // A service's signed URL carries the Z_SERVICE type on a SignedUrlPrincipal.
                String serviceName = v2WebRequest.getPrincipal() instanceof SignedUrlPrincipal
                    ? ((SignedUrlPrincipal) v2WebRequest.getPrincipal()).getName()
                    : ((ZServicePrincipal) v2WebRequest.getPrincipal()).getServiceName();
                builder.fromZService(ZService.builder().withName(serviceName).build());
                break;
            case NIMBUS:
                builder.fromNimbus();
                break;
            case ANONYMOUS:
                builder.asAnonymous();
                break;
            // Principal types with no case here stop the conversion with a RuntimeException.
            default:
                throw new RuntimeException("Invalid request principal type");
        }
        if (v2WebRequest.getExtraParam() != null) {
            builder.withExtraParam(v2WebRequest.getExtraParam());
        }
        return builder.build();
    }

    @Override
    public AuthorizationResult authorizeWebRequest(WebRequest webRequest) {

        com.zoho.zos.sdk.application.WebRequest v1WebRequest = convertV2RequestToV1(webRequest);
        // The key lookup runs before the operation check. For an unsupported operation, the legacy
        // handler is therefore still asked for a key before getAuthStatus throws.
        long encryptionDecryptionKey = getEncryptionKey(v1WebRequest);
        boolean isAllowed = getAuthStatus(v1WebRequest, webRequest.getOperationType());

        // Only the result type and key are set; headers, cache control and the other fields keep
        // the builder defaults.
        return AuthorizationResult.builder()
            .withResultType(isAllowed ? ResultType.ALLOW : ResultType.DENY)
            .withEncryptionDecryptionKey(encryptionDecryptionKey)
            .build();
    }

    @Override
    public WebRequest intercept(WebRequest request) {
        com.zoho.zos.sdk.application.WebRequest input = convertV2RequestToV1(request);
        com.zoho.zos.sdk.application.WebRequest  output = legacyHandler.intercept(input);
        // Reference comparison: if the legacy handler returned the same object, it did not replace
        // the request. The original v2 request is then returned untouched instead of a
        // round-tripped copy.
        if (input == output) {
            return request;
        }
        return convertV1RequestToV2(output, request.getOperationType(),request.isOverwriteRequested());
    }

    public boolean getAuthStatus(
        com.zoho.zos.sdk.application.WebRequest webRequest, OperationType operationType) {
        // Only downloads and uploads are delegated; HEAD_OBJECT, HEAD_BUCKET and every other
        // operation throw UnsupportedOperationException.
        switch (operationType) {
            case GET_OBJECT:
                return legacyHandler.authorizeDownload(webRequest);
            case PUT_OBJECT:
                return legacyHandler.authorizeUpload(webRequest);
            default:
                throw new UnsupportedOperationException(
                    "Operation is not supported by current handler, implement RestAuthorizationHandler class");
        }
    }

    public long getEncryptionKey(com.zoho.zos.sdk.application.WebRequest webRequest) {
        // The bucket object carries only the requested name, which is all the legacy key lookup
        // receives besides the request and the key.
        ZOSBucket bucket = new ZOSBucket();
        bucket.setName(webRequest.getRequestedBucket());

        Object keyObject =
            legacyHandler.getEncryptionDecryptionKey(webRequest, bucket,
                webRequest.getRequestedKey(), EncryptionType.SSE_ZOS);

        // A missing key becomes -1, the same value AuthorizationResult's builder uses when no key
        // is set. A result that is not a Long makes the unboxing cast throw ClassCastException.
        return keyObject == null ? -1 : (long) keyObject;
    }

}
