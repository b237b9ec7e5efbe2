/*
 * Base for requests that store a CORS configuration: a subclass supplies the endpoint path, and
 * execute() sends a PUT whose body is the configuration serialized as JSON. The response status is
 * recorded, and any status other than OK goes to the shared error handling. A constructor flag
 * adds a header that marks the call as an update.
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

public abstract class AbstractPutCorsHttpRequest extends AbstractBaseHttpRequest {

    private static final Logger LOG = Logger.getLogger(AbstractPutCorsHttpRequest.class.getName());

    protected final CORSConfiguration corsConfiguration;
    protected int responseStatus;
    /**
     * Only the five-argument constructor can set this; the four-argument constructor leaves it
     * false.
     */
    protected boolean updateCors = false;

    public AbstractPutCorsHttpRequest(String service, String stratusServerUrl, AuthInfo authInfo,
                                      CORSConfiguration corsConfiguration) {
        super(service, stratusServerUrl, authInfo);
        this.corsConfiguration = corsConfiguration;
    }

    public AbstractPutCorsHttpRequest(String service, String stratusServerUrl, AuthInfo authInfo,
                                      CORSConfiguration corsConfiguration, boolean updateCors) {
        super(service, stratusServerUrl, authInfo);
        this.corsConfiguration = corsConfiguration;
        this.updateCors = updateCors;
    }

    protected abstract String getEndPoint();

    public void execute() throws Exception {
        // The Base64 form of a monotonic ID is logged and sent as client-request-id, so this call
        // can be traced on both sides.
        String requestId = Base64.getEncoder().encodeToString(UIDService.monotonicID().getBytes());
        LOG.info(() -> "cors request id: " + requestId);

        HttpRequest.Builder requestBuilder = HttpRequest.builder()
                .withMethod(HttpMethod.PUT)
                .withBaseUrl(stratusHost)
                .withRequestPath(getEndPoint());

        // The update-client-cors header is sent as "true" only when the flag is set; otherwise it
        // is left out entirely.
        if(updateCors) {
            requestBuilder.addRequestHeader("update-client-cors", String.valueOf(true));
        }

        // Authorization is applied before the common headers are added, so any header it sets with
        // the same name is replaced by the puts below.
        authorizeRequest(requestBuilder);

        requestBuilder.addRequestHeader("User-Agent", getUserAgentInfo())
                .addRequestHeader("x-service", serviceName)
                .addRequestHeader("Content-Type", "application/json")
                .addRequestHeader("stratus-client-version", StratusClient.instance().clientVersion)
                .addRequestHeader("client-request-id", requestId);

        // Serializes the configuration with the shared Jackson mapper, which matches the
        // application/json Content-Type set above. A serialization failure throws before any
        // request is sent.
        requestBuilder.withBody(Jackson.mapper().writeValueAsBytes(corsConfiguration));

        setSignedRemoteUserIp(requestBuilder);

        try (HttpResponse response = this.getHttpClient().sendRequest(requestBuilder.build())) {
            responseStatus = response.getStatusCode();

            LOG.info(() -> "Stratus server response code: " + responseStatus);
            // Any status other than OK, including other 2xx codes, is passed to handleServerError
            // while the body stream is still open.
            if (responseStatus != StatusCode.OK.getStatus()) {
                handleServerError(response.getResponseBody());
            }
        }
    }

    public int getStatusCode() {
        return responseStatus;
    }
}
