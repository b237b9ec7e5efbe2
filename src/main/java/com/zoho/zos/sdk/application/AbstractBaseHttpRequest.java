package com.zoho.zos.sdk.application;

import com.adventnet.iam.IAMUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.zos.commons.util.Jackson;
import com.zoho.zos.http.HttpRequest;
import com.zoho.zos.http.SimpleHttpClient;
import com.zoho.zos.sdk.application.auth.AuthInfo;
import com.zoho.zos.sdk.application.auth.AuthUtil;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * {@code AbstractBaseHttpRequest} is an abstract base class for encapsulating commonly used fields and methods which are
 * also applicable and reusable by its subclasses. This class facilitates constructing an HTTP request
 * as expected by the Stratus server.
 * </p>
 * This class has all the fields required to construct the request along with common header fields which are included
 * irrespective of the request method. The field {@code stratusHost} is initialized with the host of the Stratus
 * server and {@code serviceName} is initialized with the Stratus service name. The request is authorized either with
 * the ISC signature or with the ticket from {@code authInfo}, based on the auth mode set in the application
 * configuration.
 */
public abstract class AbstractBaseHttpRequest {

    //Initialized with the Stratus service name
    protected final String serviceName;

    //Contains the host of the Stratus server
    protected final String stratusHost;


    //Stores  identification of a user
    private final AuthInfo authInfo;


    /**
     * Query parameter name for the ISC signature, sent whenever the ticket conditions in
     * authorizeRequest are not all met.
     */
    public static final String ISC_SIGNATURE = "iscsignature";

    /**
     * Query parameter name for the user's ticket, used only in ticket auth mode with a
     * cookie-based AuthInfo.
     */
    public static final String IAM_TICKET = "ticket";

    /**
     * Compared case-insensitively with the configured auth mode, so "ticket" also selects ticket
     * mode.
     */
    public static final String TICKET_AUTH_MODE = "TICKET";

    /**
     * Header is added only when IAMUtil reports a current user.
     */
    public static final String Z_SIGNED_REMOTE_USER_IP = "Z-SIGNED_REMOTE_USER_IP";

    /**
     * Defines the name of an HTTP header that indicates the client's user agent.
     * <p>
     * The {@code USER_AGENT_HEADER_NAME} constant is used to identify the header
     * that contains information about the client's user agent.
     * </p>
     */
    public static final String USER_AGENT_HEADER_NAME = "User-Agent";

    /**
     * Represents the name of the client request ID header.
     *
     * <p>The {@code CLIENT_REQUEST_ID} field is used to specify the header name
     * where the client request ID will be stored in HTTP requests. This ID helps
     * in tracking and correlating requests.</p>
     */
    public static final String CLIENT_REQUEST_ID = "client-request-id";

    /**
     * Name of the header that carries the version of the stratus client.
     */
    public static final String STRATUS_CLIENT_VERSION = "stratus-client-version";

    private final SimpleHttpClient httpClient;

    /**
     * authInfo may be null, in which case authorizeRequest always falls back to the ISC signature.
     */
    public AbstractBaseHttpRequest(String serviceName, String stratusHost, AuthInfo authInfo) {
        this.serviceName = serviceName;
        this.stratusHost = stratusHost;
        this.authInfo = authInfo;
        // Each request object builds its own client rather than sharing one.
        this.httpClient = SimpleHttpClient.builder().build();
    }

    /**
     * Constructs the User-Agent information string for the HTTP request.
     * <p>
     * It is composed of the service name and platform information, which includes the Java
     * version and operating system details.
     * </p>
     *
     * @return A string containing the User-Agent information. The format is:
     *         "serviceName-stratus-client/java-javaVersion; osName osVersion".
     */
    String getUserAgentInfo() {
        // Example: service "files", Java "17.0.2" and OS "Linux 5.15" give
        // "files-stratus-client/java-17.0.2; Linux 5.15".
        String platformInfo = System.getProperty("java.version") + "; " + getOSInformation();
        return serviceName + "-stratus-client/java-" + platformInfo;
    }

    /**
     * Retrieves the operating system information from system properties.
     * <p>
     * This method combines the name and version of the operating system into a single string,
     * separated by a space. The information is obtained from the system properties "os.name"
     * and "os.version".
     * </p>
     *
     * @return A string containing the operating system name and version, formatted as "osName osVersion".
     */
    private String getOSInformation() {
        // String.join writes a missing property as the text "null" rather than failing.
        return String.join(" ", System.getProperty("os.name"), System.getProperty("os.version"));
    }

    /**
     * Adds the authorization data to the request so that Stratus can authorize the user making the request.
     * <p>
     * In ticket mode, when a cookie is used, the ticket is passed as a query parameter; otherwise the
     * ISC signature is passed as a query parameter.
     * </p>
     *
     * @param requestBuilder the {@link HttpRequest.Builder} being used to build the request
     */
    protected void authorizeRequest(HttpRequest.Builder requestBuilder) {
        // All three conditions must hold for the ticket to be sent; any other mode, a null
        // authInfo or a non-cookie AuthInfo sends the ISC signature instead.
        if (CoreUtil.getAuthMode().equalsIgnoreCase(TICKET_AUTH_MODE) && authInfo != null && authInfo.isCookieUsed()) {
            requestBuilder.addQueryParam(IAM_TICKET, authInfo.getToken());
        } else {
            // Exactly one of ticket or signature is added per request, never both.
            requestBuilder.addQueryParam(ISC_SIGNATURE, AuthUtil.getISCOrEmpty());
        }
    }

    /**
     * Sets the signed remote user IP and user agent (UA) in the request header.
     * <p>
     * When there is a current user, this method generates a signature for the remote user's IP address using
     * the current request and adds it to the request header. It also retrieves the user agent information
     * from the current request and adds it to the header.
     * </p>
     *
     * @param requestBuilder The {@link HttpRequest.Builder} to which headers will be added.
     * @throws Exception if an error occurs while generating the signature or retrieving user information.
     */
    protected void setSignedRemoteUserIp(final HttpRequest.Builder requestBuilder) throws Exception {
        // Requests made with no current user, such as background work, carry neither the signed IP
        // nor the user agent header.
        if (IAMUtil.getCurrentUser() != null) {
            String remoteUserIpSignature = IAMUtil.generateRemoteUserIPSignature(IAMUtil.getCurrentRequest());
            requestBuilder.addRequestHeader(Z_SIGNED_REMOTE_USER_IP, remoteUserIpSignature);
            requestBuilder.addRequestHeader("Z-UserAgent", IAMUtil.getUserAgent(IAMUtil.getCurrentRequest()));
        }
    }

    /**
     * Returns the HTTP client used for sending HTTP requests.
     *
     * @return the {@link SimpleHttpClient} instance.
     */
    protected SimpleHttpClient getHttpClient() {
        return this.httpClient;
    }

    /**
     * Handles server errors by reading the error response and throwing a custom exception.
     * <p>
     * This method reads the JSON error response from the provided {@link InputStream} and deserializes it into a
     * {@link Map}. If a deserialization error occurs, a {@link ZOSException} is thrown with the cause of the error.
     * Otherwise a {@link ZOSException} is thrown, wrapping the error information with the error code
     * {@code REMOTE_SERVER_ERROR}.
     * </p>
     *
     * @param stream The {@link InputStream} containing the response from the server in JSON format.
     * @throws ZOSException always, carrying either the server error or the deserialization failure.
     * @throws JsonProcessingException if there is an issue serializing the error information.
     */
    protected void handleServerError(InputStream stream) throws ZOSException, JsonProcessingException {
        Map<String, Object> jsonMap;
        try {
            // Reading into a raw Map accepts any JSON object; an empty body or a non-object body
            // fails as an IOException.
            jsonMap = Jackson.mapper().readValue(stream, Map.class);
        } catch (IOException e) {
            // Only the cause of the read failure is wrapped, not the IOException itself.
            throw new ZOSException(e.getCause());
        }
        // The parsed body is written back to JSON as the exception message, so this method never
        // returns normally and callers can treat the call as the end of the error path.
        throw new ZOSException(Jackson.mapper().writeValueAsString(jsonMap), ZOSException.ErrorCode.REMOTE_SERVER_ERROR);
    }
}
