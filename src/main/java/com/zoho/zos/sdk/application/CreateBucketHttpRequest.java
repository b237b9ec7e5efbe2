/*
 * Creates a bucket by sending a POST to storage/client/b/ followed by the bucket name. The request
 * carries the owner's ZUID, the dataspace ID and the common identifying headers. On any 2xx reply,
 * the bucket ID and GUID are read from the response headers; otherwise they stay null and no
 * exception is raised.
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
    private static final String END_POINT = "storage/client/b/";

    private final String bucketName;
    private final String dataspaceId;
    private String bucketId;
    private String bucketGuid;
    private int responseStatus;
    private Long ownerZUID;

    public CreateBucketHttpRequest(String bucketName, String dataspaceId, AuthInfo authInfo,
                                   Long ownerZUID, String service, String stratusServerUrl) {
        super(service, stratusServerUrl, authInfo);
        this.bucketName = bucketName;
        this.dataspaceId = dataspaceId;
        this.ownerZUID = ownerZUID;
    }

    public void execute() throws Exception {
        String requestId = Base64.getEncoder().encodeToString(UIDService.monotonicID().getBytes());
        LOG.info("create bucket request id: " + requestId);

        HttpRequest.Builder requestBuilder = HttpRequest.builder()
                .withMethod(HttpMethod.POST)
                .withBaseUrl(stratusHost)
                .withRequestPath(END_POINT + bucketName);

        // Added before authorization runs. A null owner becomes the text "null" through
        // String.valueOf.
        requestBuilder.addRequestHeader("x-user-zuid", String.valueOf(ownerZUID));

        authorizeRequest(requestBuilder);

        requestBuilder.addRequestHeader("User-Agent", getUserAgentInfo())
                .addRequestHeader("x-service", serviceName)
                .addRequestHeader("x-dataspace-id", dataspaceId)
                .addRequestHeader("stratus-client-version", StratusClient.instance().clientVersion)
                .addRequestHeader("client-request-id", requestId);

        setSignedRemoteUserIp(requestBuilder);

        try (HttpResponse response = this.getHttpClient().sendRequest(requestBuilder.build())) {
            responseStatus = response.getStatusCode();

            LOG.info("Stratus server response code: " + responseStatus);
            // IDs are read only for a 2xx status. A missing header leaves the matching field null.
            if (response.isSuccessStatus()) {
                bucketId = response.getResponseHeader("x-bucket-id").orElse(null);
                bucketGuid = response.getResponseHeader("x-bucket-guid").orElse(null);
            }
        }
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    /**
     * Stricter than the check in execute: a 201 fills in the IDs, yet isSuccessful returns false
     * because it accepts only 200.
     */
    public boolean isSuccessful() {
        return (responseStatus == 200);
    }

    public String getBucketId() {
        return bucketId;
    }

    public String getBucketGuid() {
        return bucketGuid;
    }
}
