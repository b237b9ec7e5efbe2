/*
 * Fetches a CORS configuration with one GET request and keeps the result in fields. execute builds
 * the request from stratusHost and the subclass endpoint, lets authorizeRequest and
 * setSignedRemoteUserIp work on the builder, sends it through the HTTP client and sorts the reply
 * by status. The getters show results only after execute has run.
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
import java.util.Optional;
import java.util.logging.Logger;

public abstract class AbstractGetCorsHttpRequest extends AbstractBaseHttpRequest{

	private static final Logger LOG = Logger.getLogger(AbstractGetCorsHttpRequest.class.getName());

	protected int responseStatus;

	/**
	 * Stays empty unless a response body is parsed.
	 */
	protected Optional<CORSConfiguration> corsConfiguration = Optional.empty();

	public AbstractGetCorsHttpRequest(AuthInfo authInfo, String service, String stratusServerUrl) {
		super(service, stratusServerUrl, authInfo);
	}

	protected abstract String getEndPoint();

	public void execute() throws Exception {
		// The monotonic ID's bytes, in the platform default charset, are Base64-encoded, then both
		// logged and sent as client-request-id.
		String requestId = Base64.getEncoder().encodeToString(UIDService.monotonicID().getBytes());
		LOG.info(() -> "get cors request id: " + requestId);

		HttpRequest.Builder requestBuilder = HttpRequest.builder()
				.withMethod(HttpMethod.GET)
				.withBaseUrl(stratusHost)
				.withRequestPath(getEndPoint());

		authorizeRequest(requestBuilder);
		// These puts run after authorizeRequest, so they replace any header it set under the same
		// key.
		requestBuilder.addRequestHeader("User-Agent", getUserAgentInfo())
				.addRequestHeader("x-service", serviceName)
				.addRequestHeader("stratus-client-version", StratusClient.instance().clientVersion)
				.addRequestHeader("client-request-id", requestId);

		setSignedRemoteUserIp(requestBuilder);

		// Try-with-resources closes the body stream and runs the close handler on every path,
		// including when parsing throws.
		try (HttpResponse response = this.getHttpClient().sendRequest(requestBuilder.build())) {
			responseStatus = response.getStatusCode();

			LOG.info(() -> "Stratus server response code: " + responseStatus);
			// Any status but 2xx and 404 goes to handleServerError. 404 clears the configuration,
			// and a 2xx status has its body parsed when it is not empty.
			if (responseStatus != StatusCode.NOT_FOUND.getStatus() && !response.isSuccessStatus()) {
				handleServerError(response.getResponseBody());
			}else if (responseStatus == StatusCode.NOT_FOUND.getStatus()) {
				this.corsConfiguration = Optional.empty();
			}else {
				byte[] body = response.getResponseBody().readAllBytes();
				// On a 2xx with an empty body nothing is assigned, so a value from an earlier
				// execute stays.
				if (body.length > 0) {
					corsConfiguration = Optional.of(Jackson.mapper().readValue(body, CORSConfiguration.class));
				}
			}
		}
	}

	/**
	 * Returns 0 until execute has recorded a status.
	 */
	public int getStatusCode() {
		return responseStatus;
	}

	public Optional<CORSConfiguration> getCorsConfiguration() {
		return corsConfiguration;
	}
}
