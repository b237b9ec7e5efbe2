/*
 * Sends the bucket's CORS configuration to the Stratus server as a JSON PUT to
 * storage/client/cors/ followed by the bucket name. The request carries authorization, identifying
 * headers and a freshly generated request id. The updateCors flag only decides whether an extra
 * update header is sent. After execute, the status code is held for getStatusCode, and any status
 * other than 200 is passed to handleServerError.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.commons.service.UIDService;
import com.zoho.zos.commons.util.Jackson;
import com.zoho.zos.http.HttpMethod;
import com.zoho.zos.http.HttpRequest;
import com.zoho.zos.http.HttpResponse;
import com.zoho.zos.sdk.application.auth.AuthInfo;
import com.zoho.zos.sdk.application.pojo.cors.CORSConfiguration;

import java.util.Base64;
import java.util.logging.Logger;

/**
 * <p>
 * This class is to set the CORS configuration of your named bucket. By default
 * the request is not marked as a CORS update; pass {@code updateCors} as true
 * to send it as an update.
 * </p>
 */
public class PutBucketCorsHttpRequest extends AbstractBaseHttpRequest {

    private static final Logger LOG = Logger.getLogger(PutBucketCorsHttpRequest.class.getName());
    private static final String END_POINT = "storage/client/cors/";

    private final String bucketName; // bkt name
    private final CORSConfiguration corsConfiguration;
    private int responseStatus;
    private boolean updateCors;

    public PutBucketCorsHttpRequest(final String bucketName, final AuthInfo authInfo, final String service, final String stratusServerUrl, final CORSConfiguration corsConfiguration)
    {
        super(service, stratusServerUrl, authInfo);
        // This constructor always sends the request without the update-client-cors header.
        this.updateCors = false;
        this.bucketName = bucketName;
        this.corsConfiguration = corsConfiguration;
    }

    public PutBucketCorsHttpRequest(final String bucketName, final AuthInfo authInfo, final String service, final String stratusServerUrl, final CORSConfiguration corsConfiguration, final boolean updateCors)
    {
        super(service, stratusServerUrl, authInfo);
        this.bucketName = bucketName;
        this.corsConfiguration = corsConfiguration;
        this.updateCors = updateCors;
    }

    public void execute() throws Exception {
        // The monotonic id is turned into bytes and Base64-encoded, then both logged and sent as
        // client-request-id, so one call can be traced on both sides.
        final String requestId = Base64.getEncoder().encodeToString(UIDService.monotonicID().getBytes());
        LOG.info("put bucket cors request id: " + requestId);
        final HttpRequest.Builder requestBuilder = HttpRequest.builder().withMethod(HttpMethod.PUT).withBaseUrl(stratusHost).withRequestPath(END_POINT + this.bucketName);
        // When updateCors is false the header is left out entirely rather than sent as "false".
        if(updateCors)
            requestBuilder.addRequestHeader("update-client-cors", String.valueOf(true));
        authorizeRequest(requestBuilder);
        requestBuilder.addRequestHeader("User-Agent", getUserAgentInfo())
                .addRequestHeader("x-service", serviceName)
                .addRequestHeader("Content-Type", "application/json")
                .addRequestHeader("stratus-client-version", StratusClient.instance().clientVersion)
                .addRequestHeader("client-request-id", requestId);

        // The configuration object is serialized by the shared Jackson mapper into the raw JSON
        // body, which matches the Content-Type header set above.
        requestBuilder.withBody(Jackson.mapper().writeValueAsBytes(corsConfiguration));
        setSignedRemoteUserIp(requestBuilder);

        // execute & get http response
        try (HttpResponse response = getHttpClient().sendRequest(requestBuilder.build())) {
            responseStatus = response.getStatusCode();
            LOG.info("Stratus server response code: " + responseStatus);
            // Only exactly 200 counts as success here; a 204, for example, still goes to
            // handleServerError, whereas the GET request accepts any 2xx.
            if (responseStatus != StatusCode.OK.getStatus()) {
                handleServerError(response.getResponseBody());
            }
        }
    }

    /**
     * Returns 0 if execute has not run, or if it threw before a response arrived.
     */
    public int getStatusCode() {
        return responseStatus;
    }

}
