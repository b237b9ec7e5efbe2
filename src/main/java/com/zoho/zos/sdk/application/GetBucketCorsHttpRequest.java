/*
 * Builds the CORS read request for one bucket, supplying the stored bucket name as the endpoint's
 * last path segment.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.sdk.application.auth.AuthInfo;

public class GetBucketCorsHttpRequest extends AbstractGetCorsHttpRequest {
    
    private final String bucketName;
    
    public GetBucketCorsHttpRequest(String bucketName, AuthInfo authInfo, String service, String stratusServerUrl) {
        super(authInfo, service, stratusServerUrl);
        this.bucketName = bucketName;
    }

    @Override
    protected String getEndPoint() {
        // For bucket "photos" this returns "storage/client/cors/photos", the same path the bucket
        // delete request uses.
        return String.format("storage/client/cors/%s", this.bucketName);
    }

}
