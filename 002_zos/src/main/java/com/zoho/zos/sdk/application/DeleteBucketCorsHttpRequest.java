/*
 * Deletes the CORS configuration of one bucket by sending DELETE to storage/client/cors/ plus the
 * bucket name. execute either returns with the OK status recorded or throws a ZOSException built
 * from the server's error body. DefaultBucketSupport.deleteBucketCors returns the recorded status.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.commons.service.UIDService;
import com.zoho.zos.http.HttpMethod;
import com.zoho.zos.http.HttpRequest;
import com.zoho.zos.http.HttpResponse;
import com.zoho.zos.sdk.application.auth.AuthInfo;

import java.util.Base64;
import java.util.logging.Logger;

public class DeleteBucketCorsHttpRequest extends AbstractBaseHttpRequest {

    private static final Logger LOG = Logger.getLogger(PutBucketCorsHttpRequest.class.getName());

    private final String zosBucket;

    private int responseStatus;

    private static final String END_POINT = "storage/client/cors/";

    public DeleteBucketCorsHttpRequest(final String zosBucket, final AuthInfo authInfo,final String service, final String stratusServerUrl) {
        super(service, stratusServerUrl, authInfo);
        this.zosBucket = zosBucket;
    }

    /**
     * sends the http request to stratus
     *
     * @throws Exception If an error occur during execution
     */
    public void execute() throws Exception {
        // The encoded monotonic ID is logged and sent as client-request-id, tying this log line to
        // the server request.
        String requestId = Base64.getEncoder().encodeToString(UIDService.monotonicID().getBytes());
        LOG.info("delete bucket cors request id: " + requestId);
        HttpRequest.Builder requestBuilder = HttpRequest
                .builder()
                .withMethod(HttpMethod.DELETE)
                .withBaseUrl(stratusHost)
                .withRequestPath(END_POINT + zosBucket);

        authorizeRequest(requestBuilder);

        requestBuilder
                .addRequestHeader(USER_AGENT_HEADER_NAME, getUserAgentInfo())
                .addRequestHeader("x-service", serviceName)
                .addRequestHeader(STRATUS_CLIENT_VERSION,StratusClient.instance().clientVersion)
                .addRequestHeader(CLIENT_REQUEST_ID,requestId);

        // Adds the signed remote IP and user agent headers only when an IAM current user exists.
        setSignedRemoteUserIp(requestBuilder);

        try (HttpResponse response = getHttpClient().sendRequest(requestBuilder.build())) {
            responseStatus = response.getStatusCode();
            LOG.info("Stratus server response code: " + responseStatus);
            // handleServerError always throws, so execute never returns normally with a status
            // other than OK. The body is read as JSON inside the try, before the response is
            // closed.
            if (responseStatus != StatusCode.OK.getStatus()) {
                handleServerError(response.getResponseBody());
            }

        }
    }

    public int getStatusCode() {
        return responseStatus;
    }

}
