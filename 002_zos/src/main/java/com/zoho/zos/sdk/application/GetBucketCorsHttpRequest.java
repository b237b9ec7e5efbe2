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

/**
 * <p>
 * This http request is to get cors config for given named bucket.
 * </p>
 */
public class GetBucketCorsHttpRequest extends AbstractBaseHttpRequest {

	private static final Logger LOG = Logger
			.getLogger(GetBucketCorsHttpRequest.class.getName());
	private static final String END_POINT = "storage/client/cors/";

	private final String zosBucket;
	private int responseStatus;
	/**
	 * Stays empty until execute() parses a body; a 404 also leaves it empty.
	 */
	private Optional<CORSConfiguration> corsConfiguration;


	public GetBucketCorsHttpRequest(final String zosBucket, final AuthInfo authInfo,
			final String service, final String stratusServerUrl) {
		super(service, stratusServerUrl, authInfo);
		this.zosBucket = zosBucket;
		this.corsConfiguration = Optional.empty();
	}

	public void execute() throws Exception {
		// The same id is logged here and sent as the client-request-id header, so client log lines
		// and the request carry one id.
		final String requestId = Base64.getEncoder()
				.encodeToString(UIDService.monotonicID().getBytes());
		LOG.info("get bucket cors request id: " + requestId);
		final HttpRequest.Builder requestBuilder = HttpRequest.builder().withMethod(HttpMethod.GET)
				.withBaseUrl(stratusHost).withRequestPath(END_POINT + zosBucket);
		authorizeRequest(requestBuilder);
		requestBuilder.addRequestHeader("User-Agent", getUserAgentInfo())
				.addRequestHeader("x-service", serviceName)
				.addRequestHeader("stratus-client-version",
						StratusClient.instance().clientVersion)
				.addRequestHeader("client-request-id", requestId);
		setSignedRemoteUserIp(requestBuilder);

		// execute & get http response
		try (HttpResponse response = getHttpClient().sendRequest(requestBuilder.build())) {
			/*
			 * corsconfiguration fetched from response param
			 */
			responseStatus = response.getStatusCode();
			LOG.info("Stratus server response code: " + responseStatus);
			// A status other than 2xx and 404 goes to handleServerError. A 404 means the bucket has
			// no CORS configuration. A 2xx status is parsed as a CORSConfiguration, but only when
			// the body is not empty.
			if (responseStatus != StatusCode.NOT_FOUND.getStatus() && !response.isSuccessStatus()) {
				handleServerError(response.getResponseBody());
			} else if (responseStatus == StatusCode.NOT_FOUND.getStatus()) {
			/* CORS not found */
				corsConfiguration = Optional.empty();
			}	else {
				final byte[] body = response.getResponseBody().readAllBytes();
				if (body.length > 0) {
					corsConfiguration = Optional.of(Jackson.mapper()
							.readValue(body, CORSConfiguration.class));
				}
			}
		}
	}

	/**
	 * Stays 0 until execute() receives a response.
	 */
	public int getStatusCode() {
		return responseStatus;
	}

	public Optional<CORSConfiguration> getCorsConfiguration() {
		return corsConfiguration;
	}
}
