/*
 * Builds the request that sends a CORSConfiguration for one bucket, with an optional update flag.
 * The bucket name forms the endpoint.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.sdk.application.auth.AuthInfo;
import com.zoho.zos.sdk.application.pojo.cors.CORSConfiguration;

public class PutBucketCorsHttpRequest extends AbstractPutCorsHttpRequest {
    
    private final String bucketName;
    
    public PutBucketCorsHttpRequest(String bucketName, AuthInfo authInfo, String service, String stratusServerUrl, CORSConfiguration corsConfiguration) {
        // The superclass takes service and server URL before authInfo, so the arguments are
        // reordered here; swapping service and URL would still compile because both are strings.
        super(service, stratusServerUrl, authInfo, corsConfiguration);
        this.bucketName = bucketName;
    }
    
    /**
     * Same as above, but it also forwards updateCors to the superclass, while the five-argument
     * form leaves that choice to the superclass.
     */
    public PutBucketCorsHttpRequest(String bucketName, AuthInfo authInfo, String service, String stratusServerUrl, CORSConfiguration corsConfiguration, boolean updateCors) {
        super(service, stratusServerUrl, authInfo, corsConfiguration, updateCors);
        this.bucketName = bucketName;
    }

    @Override
    protected String getEndPoint() {
        return String.format("storage/client/cors/%s", bucketName);
    }

}
