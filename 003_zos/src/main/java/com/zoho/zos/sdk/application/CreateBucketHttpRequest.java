/*
 * Creates a bucket with one POST to storage/client/b/<bucketName> on the Stratus host, sending
 * owner, service, dataspace, client version and a fresh request id. Call execute once before the
 * getters: until then the status is 0. Bucket id and guid come from the x-bucket-id and
 * x-bucket-guid response headers only when the server answers 200, and stay null otherwise.
 */
package com.zoho.zos.sdk.application;

import com.adventnet.iam.IAMUtil;
import com.zoho.stratus.http.HttpClient;
import com.zoho.stratus.http.HttpHeaders;
import com.zoho.stratus.http.HttpResponse;
import com.zoho.stratus.http.HttpStatus;
import com.zoho.stratus.http.RequestBuilder;
import com.zoho.stratus.http.Requests;
import com.zoho.zos.commons.service.UIDService;
import com.zoho.zos.sdk.application.auth.AuthInfo;
import com.zoho.zos.sdk.application.auth.AuthUtil;

import java.io.IOException;
import java.util.Base64;
import java.util.logging.Logger;

public class CreateBucketHttpRequest extends AbstractBaseHttpRequest {

  private static final Logger LOG = Logger.getLogger(CreateBucketHttpRequest.class.getName());
  private static final String END_POINT = "storage/client/b/";

  private final String bucketName;
  private final String dataspaceId;
  private final AuthInfo authInfo;
  /**
   * Set only by execute on a 200 reply and kept as a String; DefaultBucketSupport parses it with
   * Long.parseLong.
   */
  private String bucketId;
  private String bucketGuid;
  private int responseStatus;
  private Long ownerZUID;

  public CreateBucketHttpRequest(String bucketName, String dataspaceId, AuthInfo authInfo,
                                 Long ownerZUID, String service, String stratusServerUrl,
                                 HttpClient networkClient) {
    super(service, stratusServerUrl, networkClient);
    this.bucketName = bucketName;
    this.dataspaceId = dataspaceId;
    this.authInfo = authInfo;
    this.ownerZUID = ownerZUID;
  }

  public void execute() throws IOException {

    // Base64 of the monotonic id's bytes, sent as client-request-id and logged so the request can
    // be traced.
    String requestId = Base64.getEncoder().encodeToString(UIDService.monotonicID().getBytes());
    LOG.info("create bucket request id: " + requestId);

    String host = stratusHost;
    // Adds a slash only when it is missing, so a host with or without a trailing slash gives
    // exactly one slash before storage/client/b/.
    if (!host.endsWith("/")) {
      host = host + "/";
    }
    String url = host + END_POINT + bucketName;

    RequestBuilder requestBuilder = Requests.post(url);

    // String.valueOf turns a null owner into the text "null" instead of failing.
    requestBuilder.header("x-user-zuid", String.valueOf(ownerZUID));
    requestBuilder.queryParam("iscsignature", AuthUtil.getISCOrEmpty());
    requestBuilder.userAgent(getUserAgentInfo())
        .header("x-service", serviceName)
        .header("x-dataspace-id", dataspaceId)
        .header("stratus-client-version", StratusClient.instance().clientVersion)
        .header("client-request-id", requestId);

    // Forwards the caller's IP only inside an IAM-tracked request, and only when an address is
    // known.
    if (IAMUtil.getCurrentRequest() != null) {
      String remoteUserIp = IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest());
      if (remoteUserIp != null) {
        requestBuilder.header("REMOTE_USER_IP", remoteUserIp);
      }
    }

    HttpResponse response = requestBuilder.httpClient(networkClient).await();

    responseStatus = response.code();
    LOG.info("Stratus server response code: " + responseStatus);
    // Any other status leaves bucketId and bucketGuid null; the response is closed in both cases.
    if (responseStatus == HttpStatus.OK.value()) {

      HttpHeaders headers = response.headers();
      bucketId = headers.getFirst("x-bucket-id");
      bucketGuid = headers.getFirst("x-bucket-guid");
    }
    response.close();
  }

  public int getResponseStatus() {
    return responseStatus;
  }

  public boolean isSuccessful() {
    return responseStatus == HttpStatus.OK.value();
  }

  public String getBucketId() {
    return bucketId;
  }

  public String getBucketGuid() {
    return bucketGuid;
  }
}
