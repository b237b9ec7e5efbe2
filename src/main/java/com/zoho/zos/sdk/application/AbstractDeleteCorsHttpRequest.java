/*
 * Base for requests that delete a CORS configuration: a subclass supplies the endpoint path, and
 * execute() sends an authorized DELETE to the server host. The response status is kept for
 * getStatusCode. Any status other than OK goes to the shared error handling.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.commons.service.UIDService;
import com.zoho.zos.http.HttpMethod;
import com.zoho.zos.http.HttpRequest;
import com.zoho.zos.http.HttpResponse;
import com.zoho.zos.sdk.application.auth.AuthInfo;

import java.util.Base64;
import java.util.logging.Logger;

public abstract class AbstractDeleteCorsHttpRequest extends AbstractBaseHttpRequest {

    private static final Logger LOG = Logger.getLogger(AbstractDeleteCorsHttpRequest.class.getName());

    protected int responseStatus;

    public AbstractDeleteCorsHttpRequest(AuthInfo authInfo, String service, String stratusServerUrl) {
        super(service, stratusServerUrl, authInfo);
    }

    protected abstract String getEndPoint();

    public void execute() throws Exception {
        // Encodes the bytes of a monotonic ID in Base64. The same value is logged and sent as
        // client-request-id, so a client log line can be matched to the server call.
        String requestId = Base64.getEncoder().encodeToString(UIDService.monotonicID().getBytes());
        LOG.info(() -> "delete cors request id: " + requestId);

        HttpRequest.Builder requestBuilder = HttpRequest.builder()
                .withMethod(HttpMethod.DELETE)
                .withBaseUrl(stratusHost)
                .withRequestPath(getEndPoint());

        // Authorization runs before the common headers are added. Because header puts replace
        // earlier values, a same-named header set during authorization would be overwritten by the
        // lines below.
        authorizeRequest(requestBuilder);

        requestBuilder.addRequestHeader("User-Agent", getUserAgentInfo())
                .addRequestHeader("x-service", serviceName)
                .addRequestHeader("stratus-client-version", StratusClient.instance().clientVersion)
                .addRequestHeader("client-request-id", requestId);

        setSignedRemoteUserIp(requestBuilder);

        try (HttpResponse response = this.getHttpClient().sendRequest(requestBuilder.build())) {
            responseStatus = response.getStatusCode();

            LOG.info(() -> "Stratus server response code: " + responseStatus);
            // Only the exact OK code passes without error handling. handleServerError reads the
            // body inside the try block, while the stream is still open.
            if (responseStatus != StatusCode.OK.getStatus()) {
                handleServerError(response.getResponseBody());
            }
        }
    }

    /**
     * Returns 0 until execute has received a response.
     */
    public int getStatusCode() {
        return responseStatus;
    }
}
