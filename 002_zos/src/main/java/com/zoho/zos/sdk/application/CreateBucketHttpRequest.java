/*
 * Creates a bucket on the Stratus server by POSTing to storage/client/b/ plus the bucket name. It
 * then records the response status and, on a success status, the bucket id and guid from the
 * response headers. Callers construct it, call execute once, then read the getters, as
 * DefaultBucketSupport.create does.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.commons.service.UIDService;
import com.zoho.zos.http.HttpMethod;
import com.zoho.zos.http.HttpRequest;
import com.zoho.zos.http.HttpResponse;
import com.zoho.zos.sdk.application.auth.AuthInfo;

import java.util.Base64;
import java.util.logging.Logger;

public class CreateBucketHttpRequest extends AbstractBaseHttpRequest {

    private static final Logger LOG = Logger.getLogger(CreateBucketHttpRequest.class.getName());

    private final String bucketName;

    private String bucketId;

    private String bucketGuid;

    private int responseStatus;

    private final String dataspaceId;

    private Long ownerZUID;

    private static final String END_POINT= "storage/client/b/";

    public CreateBucketHttpRequest(String bucketName, String dataspaceId, AuthInfo authInfo, final Long ownerZUID, final String service, final String stratusServerUrl) {
        super(service, stratusServerUrl, authInfo);
        this.bucketName = bucketName;
        this.dataspaceId = dataspaceId;
        this.ownerZUID = ownerZUID;
    }

    public void execute() throws Exception {

        // The monotonic ID's bytes are Base64-encoded into a request id, which is logged and sent
        // in the client-request-id header so client logs can be matched to the server call.
        String requestId = Base64.getEncoder().encodeToString(UIDService.monotonicID().getBytes());
        LOG.info("create bucket request id: " + requestId);
        HttpRequest.Builder requestBuilder = HttpRequest
                .builder()
                .withMethod(HttpMethod.POST)
                .withBaseUrl(stratusHost)
                .withRequestPath(END_POINT + bucketName);

        // A null owner ZUID is sent as the text "null", since String.valueOf turns null into that
        // string.
        requestBuilder.addRequestHeader("x-user-zuid",String.valueOf(ownerZUID));
        authorizeRequest(requestBuilder);

        requestBuilder
                .addRequestHeader(USER_AGENT_HEADER_NAME, getUserAgentInfo())
                .addRequestHeader("x-service", serviceName)
                .addRequestHeader("x-dataspace-id", dataspaceId)
                .addRequestHeader(STRATUS_CLIENT_VERSION,StratusClient.instance().clientVersion)
                .addRequestHeader(CLIENT_REQUEST_ID,requestId);
        setSignedRemoteUserIp(requestBuilder);

        try (HttpResponse response = getHttpClient().sendRequest(requestBuilder.build())) {
            responseStatus = response.getStatusCode();
            LOG.info("Stratus server response code: " + responseStatus);
            // The id and guid are read only on a success status; they stay null otherwise or when
            // the header is absent. DefaultBucketSupport.create parses the id with Long.parseLong
            // whenever isSuccessful is true.
            if(response.isSuccessStatus()){
                bucketId = response.getResponseHeader("x-bucket-id").orElse(null);
                bucketGuid= response.getResponseHeader("x-bucket-guid").orElse(null);
            }
        }
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    /**
     * Only exactly 200 counts here, while execute reads the headers on any success status.
     */
    public boolean isSuccessful(){
        return responseStatus == 200;
    }

    public String getBucketId() {
        return bucketId;
    }

    public String getBucketGuid() {
        return bucketGuid;
    }
}
