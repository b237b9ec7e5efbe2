/*
 * Runs the real bucket HTTP requests: create executes a CreateBucketHttpRequest and packs its
 * result into a BucketInfo, and delete executes a DeleteBucketHttpRequest and returns its raw
 * status code.
 */
package com.zoho.zos.sdk.application;

import com.zoho.stratus.http.HttpClient;
import com.zoho.zos.sdk.application.auth.AuthInfo;

import java.io.IOException;

public class DefaultBucketSupport implements BucketSupport {

  public BucketInfo create(String bucketName, String dataspaceId, AuthInfo info, Long ownerZUID,
                             String serviceName, String stratusServerUrl,
                             HttpClient nettyHttpClient) throws IOException {

    CreateBucketHttpRequest httpRequest = new CreateBucketHttpRequest(bucketName, dataspaceId,
        info, ownerZUID, serviceName, stratusServerUrl, nettyHttpClient);
    httpRequest.execute();

    // The id is parsed only on a 200, where it comes from the x-bucket-id header, so a missing
    // header there makes Long.parseLong throw NumberFormatException; any other status gives id 0
    // and a null guid.
    return new BucketInfo(httpRequest.getResponseStatus(),
        httpRequest.isSuccessful() ? Long.parseLong(httpRequest.getBucketId()) : 0,
        httpRequest.getBucketGuid());
  }

  public int delete(String bucketName, AuthInfo info, String serviceName, String stratusServerUrl,
                       HttpClient nettyHttpClient) throws IOException {

    DeleteBucketHttpRequest deleteBucketHttpRequest = new DeleteBucketHttpRequest(bucketName, info,
        serviceName, stratusServerUrl, nettyHttpClient);
    deleteBucketHttpRequest.execute();

    return deleteBucketHttpRequest.getStatusCode();
  }

}
