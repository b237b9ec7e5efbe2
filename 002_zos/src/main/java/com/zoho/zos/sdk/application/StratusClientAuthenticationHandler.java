/*
 * Checks the client secret key with the Stratus server using one GET to
 * storage/client/s/<service>/verify. The request carries the ISC signature as a query parameter
 * and the key in x-secret-key. authenticate returns true for any 2xx status. It returns false for
 * 401 and for any other status, logging the other statuses as unexpected. A missing ISC signature
 * or a failure while sending the request raises StratusClientAuthenticationException.
 */
package com.zoho.zos.sdk.application;

import com.zoho.stratus.util.Strings;
import com.zoho.zos.http.HttpMethod;
import com.zoho.zos.http.HttpRequest;
import com.zoho.zos.http.HttpResponse;
import com.zoho.zos.sdk.application.auth.AuthUtil;
import com.zoho.zos.sdk.application.exception.StratusClientAuthenticationException;

import java.util.logging.Logger;

/**
 * this class handles StratusClient authentication by verifying the client
 * secret key with the Stratus server.
 */
public class StratusClientAuthenticationHandler extends AbstractBaseHttpRequest {
	private static final Logger LOG = Logger.getLogger(StratusClientAuthenticationHandler.class.getName());
	private final String clientKey;

	public StratusClientAuthenticationHandler(final String clientKey, final String serviceName, final String stratusHost) {
		// No AuthInfo is passed because this request proves identity with the secret key and ISC
		// signature instead.
		super(serviceName, stratusHost, null);
		this.clientKey = clientKey;
	}

	boolean authenticate() {
		boolean authenticated = false;
		final String url = "storage/client/s/" + serviceName + "/verify";
		LOG.info("Stratus endpoint: " + url);
		final String isc = AuthUtil.getISCOrEmpty();
		// A null or empty signature stops the call before any request is built.
		if (Strings.isNullOrEmpty(isc)) {
			throw new StratusClientAuthenticationException("can not execute the request because of invalid ISC signature");
		}
		final HttpRequest request = HttpRequest.builder().withMethod(HttpMethod.GET).withBaseUrl(stratusHost).withRequestPath(url)
				.addQueryParam("iscsignature", isc).addRequestHeader("x-secret-key", clientKey)
				.addRequestHeader("User-Agent", getUserAgentInfo()).build();
		try (final HttpResponse response = getHttpClient().sendRequest(request)) {
			if (response.isSuccessStatus()) {
				authenticated = true;
			} else if (response.getStatusCode() == 401) {
				authenticated = false;
			} else {
				LOG.warning(":::Stratus server responded with <" + response.getStatusCode() + "> which is not an expected response:::");
			}
		} catch (Exception e) {
			// Wraps any exception thrown while sending the request or closing the response,
			// keeping the original as the cause.
			throw new StratusClientAuthenticationException(String.format("failed to authenticate client because %s", e.getMessage()), e);
		}
		return authenticated;
	}
}
