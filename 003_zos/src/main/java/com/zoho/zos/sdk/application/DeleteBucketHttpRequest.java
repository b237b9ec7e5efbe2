/*
 * Deletes a bucket with one DELETE to storage/client/b/<bucketName> on the Stratus host, sending
 * the ISC signature, User-Agent, service header and, when known, the caller's IP. Call execute
 * before the getters: statusCode holds the raw HTTP code, and status becomes true for any 2xx
 * code, not only 200.
 */
package com.zoho.zos.sdk.application;

import com.adventnet.iam.IAMUtil;
import com.zoho.stratus.http.HttpClient;
import com.zoho.stratus.http.HttpResponse;
import com.zoho.stratus.http.RequestBuilder;
import com.zoho.stratus.http.Requests;
import com.zoho.zos.sdk.application.auth.AuthInfo;
import com.zoho.zos.sdk.application.auth.AuthUtil;

import java.io.IOException;
import java.util.logging.Logger;

public class DeleteBucketHttpRequest extends AbstractBaseHttpRequest {

  private static final Logger LOG = Logger.getLogger(CreateBucketHttpRequest.class.getName());

  private static final String END_POINT = "storage/client/b/";

  private final String bucketName;
  private final AuthInfo authInfo;
  /**
   * Stays false until execute sees a 2xx status and is never reset, so reusing an instance keeps
   * an earlier true.
   */
  private boolean status = false;
  private int statusCode;

  public DeleteBucketHttpRequest(String bucketName, AuthInfo authInfo, String serviceName,
                                 String stratusServerUrl, HttpClient networkClient) {
    super(serviceName, stratusServerUrl, networkClient);
    this.bucketName = bucketName;
    this.authInfo = authInfo;
  }

  public void execute() throws IOException {
    String host = stratusHost;
    // Uses the same trailing-slash handling as the create request, giving exactly one slash before
    // the endpoint.
    if (!host.endsWith("/")) {
      host = host + "/";
    }
    String url = host + END_POINT + bucketName;

    RequestBuilder requestBuilder = Requests.delete(url);

    // Unlike create, sends no user, dataspace, version or request-id headers.
    requestBuilder.queryParam("iscsignature", AuthUtil.getISCOrEmpty());
    requestBuilder.userAgent(getUserAgentInfo())
        .header("x-service", serviceName);
    if (IAMUtil.getCurrentRequest() != null) {
      String remoteUserIp = IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest());
      if (remoteUserIp != null) {
        requestBuilder.header("REMOTE_USER_IP", remoteUserIp);
      }
    }
    HttpResponse response = requestBuilder.httpClient(networkClient).await();
    statusCode = response.code();
    if (response.status().is2xxSuccessful()) {
      status = true;
    }
    response.close();
  }

  public boolean getStatus() {
    return status;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
