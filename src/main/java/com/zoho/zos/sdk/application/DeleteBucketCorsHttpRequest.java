/*
 * Builds the CORS delete request for a single bucket: the bucket name is stored at construction
 * and becomes the last path segment of the endpoint.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.sdk.application.auth.AuthInfo;

public class DeleteBucketCorsHttpRequest extends AbstractDeleteCorsHttpRequest {
    
    private final String bucketName;
    
    public DeleteBucketCorsHttpRequest(String bucketName, AuthInfo authInfo, String service, String stratusServerUrl) {
        super(authInfo, service, stratusServerUrl);
        this.bucketName = bucketName;
    }

    @Override
    protected String getEndPoint() {
        // For bucket "photos" this returns "storage/client/cors/photos"; a null name would format
        // as "null".
        return String.format("storage/client/cors/%s", this.bucketName);
    }

}
