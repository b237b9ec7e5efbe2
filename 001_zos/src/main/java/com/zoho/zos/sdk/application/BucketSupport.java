/*
 * Contract for creating and deleting a storage bucket. Each call receives the auth, service name,
 * host and client explicitly. Create returns a BucketInfo, while delete returns an int.
 */
package com.zoho.zos.sdk.application;

import com.zoho.stratus.http.HttpClient;
import com.zoho.zos.sdk.application.auth.AuthInfo;

public interface BucketSupport {
    BucketInfo create(String bucketName, String dataspaceId, AuthInfo authInfo, Long ownerZUID, String serviceName, String stratusHost, HttpClient networkClient) throws Exception;

    int delete(String bucketName, AuthInfo authInfo, String serviceName, String stratusHost, HttpClient networkClient) throws Exception;

    /**
     * Immutable result of create, holding the response code, the numeric bucket id and the guid.
     */
    class BucketInfo {
        final int code;
        final long bucketId;
        final String guid;

        BucketInfo(int code, long bucketId, String guid) {
            this.code = code;
            this.bucketId = bucketId;
            this.guid = guid;
        }
    }
}
