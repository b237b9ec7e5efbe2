/*
 * Contract for creating and deleting a storage bucket from auth, service and server details;
 * create returns a BucketInfo holding the status code, numeric bucket id and guid, and delete
 * returns a status code.
 */
package com.zoho.zos.sdk.application;

import com.zoho.stratus.http.HttpClient;
import com.zoho.zos.sdk.application.auth.AuthInfo;

import java.io.IOException;

public interface BucketSupport {

  BucketInfo create(String bucketName, String dataspaceId, AuthInfo info, Long ownerZUID,
                      String serviceName, String stratusServerUrl,
                      HttpClient nettyHttpClient) throws IOException;


  int delete(String bucketName, AuthInfo info, String serviceName, String stratusServerUrl,
                HttpClient nettyHttpClient) throws IOException;

  /**
   * Its fields are package-private, so only classes in this package read the result.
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
