/*
 * Implements bucket creation and deletion by building one create or delete request object,
 * executing it, and then reading its status and result back into the return value.
 */
package com.zoho.zos.sdk.application;

import com.zoho.stratus.http.HttpClient;
import com.zoho.zos.sdk.application.auth.AuthInfo;

public class DefaultBucketSupport implements BucketSupport {

    @Override
    public BucketInfo create(String bucketName, String dataspaceId, AuthInfo authInfo, Long ownerZUID, String service,
                             String stratusServerUrl, HttpClient networkClient) throws Exception {
        CreateBucketHttpRequest httpRequest = new CreateBucketHttpRequest(bucketName, dataspaceId, authInfo,
                ownerZUID, service, stratusServerUrl);

        httpRequest.execute();

        // The bucket id is parsed only when the request succeeded; otherwise 0 is stored. The
        // status and guid are copied in both cases. If a successful response has a non-numeric id,
        // Long.parseLong throws NumberFormatException.
        return new BucketInfo(httpRequest.getResponseStatus(),
                httpRequest.isSuccessful() ? Long.parseLong(httpRequest.getBucketId()) : 0,
                httpRequest.getBucketGuid());
    }

    @Override
    public int delete(String bucketName, AuthInfo authInfo, String serviceName, String stratusServerUrl, HttpClient networkClient) throws Exception {
        DeleteBucketHttpRequest deleteBucketHttpRequest = new DeleteBucketHttpRequest(bucketName, authInfo, serviceName, stratusServerUrl);
        deleteBucketHttpRequest.execute();
        // Returns the raw status code of the delete request, so callers must interpret success
        // themselves.
        return deleteBucketHttpRequest.getStatusCode();
    }
}
