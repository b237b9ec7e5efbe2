/*
 * Sends one GET verify request to the Stratus server for a service and reports whether the server
 * accepted the client's secret key. The constructor passes the service name and host to
 * AbstractBaseHttpRequest, and authenticate uses the inherited HTTP client and user-agent text to
 * build and send the request.
 */
package com.zoho.zos.sdk.application;

import com.zoho.stratus.util.Strings;
import com.zoho.zos.http.HttpMethod;
import com.zoho.zos.http.HttpRequest;
import com.zoho.zos.http.HttpResponse;
import com.zoho.zos.sdk.application.auth.AuthUtil;
import com.zoho.zos.sdk.application.exception.StratusClientAuthenticationException;

import java.util.logging.Logger;

public class StratusClientAuthenticationHandler extends AbstractBaseHttpRequest {
    private static final Logger LOG = Logger.getLogger(StratusClientAuthenticationHandler.class.getName());
    private final String clientKey;

    public StratusClientAuthenticationHandler(String clientKey, String serviceName, String stratusHost) {
        super(serviceName, stratusHost, null);
        this.clientKey = clientKey;
    }

    /**
     * Sends the verification request to the Stratus server
     */
    boolean authenticate() {
        boolean authenticated = false;
        // For service "billing" the path is storage/client/s/billing/verify, resolved against the
        // host given at construction.
        String url = "storage/client/s/" + this.serviceName + "/verify";
        LOG.info("Stratus endpoint: " + url);

        String isc = AuthUtil.getISCOrEmpty();
        // A null or empty ISC signature throws before any request is sent.
        if (Strings.isNullOrEmpty(isc)) {
            throw new StratusClientAuthenticationException("can not execute the request because of invalid ISC " +
                    "signature");
        }

        HttpRequest request = HttpRequest.builder()
                .withMethod(HttpMethod.GET)
                .withBaseUrl(this.stratusHost)
                .withRequestPath(url)
                .addQueryParam("iscsignature", isc)
                .addRequestHeader("x-secret-key", clientKey)
                .addRequestHeader("User-Agent", getUserAgentInfo())
                .build();
        // A success status gives true and a 401 gives false. Any other status is logged and also
        // gives false. Any exception, including one thrown while closing the response, is wrapped
        // in StratusClientAuthenticationException.
        try (HttpResponse response = getHttpClient().sendRequest(request)) {
            if (response.isSuccessStatus()) {
                authenticated = true;
            } else if (response.getStatusCode() == 401) {
                //not authenticated
                authenticated = false;
            } else {
                LOG.warning(":::Stratus server responded with <" + response.getStatusCode() + ">" +
                        " which is not an expected response:::");
            }

        } catch (Exception e) {
            throw new StratusClientAuthenticationException(String.format("failed to authenticate client because %s", e.getMessage()), e);
        }
        return authenticated;
    }
}
