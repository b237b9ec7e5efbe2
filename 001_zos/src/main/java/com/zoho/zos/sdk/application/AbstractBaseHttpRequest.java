/*
 * Base class for outgoing HTTP requests to a storage host. It holds the service name, host, HTTP
 * client and optional auth info given at construction. It builds a user-agent string from the
 * service name and the JVM and OS system properties. Subclasses call its helpers while building a
 * request: one adds a ticket or signature query parameter, and the other adds signed remote-IP and
 * user-agent headers when a current user exists.
 */
package com.zoho.zos.sdk.application;

import com.adventnet.iam.IAMUtil;
import com.zoho.stratus.http.HttpClient;
import com.zoho.stratus.http.RequestBuilder;
import com.zoho.zos.sdk.application.auth.AuthInfo;
import com.zoho.zos.sdk.application.auth.AuthUtil;

public abstract class AbstractBaseHttpRequest {
    protected final String serviceName, stratusHost;
    protected final HttpClient networkClient;
    private final AuthInfo authInfo;

    public AbstractBaseHttpRequest(String serviceName, String stratusHost, HttpClient networkClient, AuthInfo authInfo) {
        this.serviceName = serviceName;
        this.stratusHost = stratusHost;
        this.networkClient = networkClient;
        this.authInfo = authInfo;
    }

    // "<service>-stratus-client/java-<javaVersion>; <osName> <osVersion>"
    String getUserAgentInfo() {
        String platformInfo = System.getProperty("java.version") + "; " + getOSInformation();
        return serviceName + "-stratus-client/java-" + platformInfo;
    }

    private String getOSInformation() {
        return String.join(" ", System.getProperty("os.name"), System.getProperty("os.version"));
    }

    public static final String ISC_SIGNATURE = "iscsignature", IAM_TICKET = "ticket", Z_SIGNED_REMOTE_USER_IP = "Z-SIGNED_REMOTE_USER_IP";

    /**
     * Cookie-based auth info sends its token as the ticket parameter. Null auth info, or auth that
     * does not use a cookie, falls back to the iscsignature parameter, whose value comes from
     * AuthUtil and may be empty.
     */
    protected void authorizeRequest(RequestBuilder requestBuilder) {
        if (authInfo != null && authInfo.isCookieUsed()) {
            //iam ticket
            requestBuilder.queryParam(IAM_TICKET, authInfo.getToken());
        } else {
            requestBuilder.queryParam(ISC_SIGNATURE, AuthUtil.getISCOrEmpty());
        }
    }

    protected void setSignedRemoteUserIp(RequestBuilder requestBuilder) throws Exception {
        // The headers are added only when a current user is present; otherwise the builder is left
        // unchanged. Both header values are derived from the current request.
        if (IAMUtil.getCurrentUser() != null) {
            String remoteUserIpSignature = IAMUtil.generateRemoteUserIPSignature(IAMUtil.getCurrentRequest());
            requestBuilder.header(Z_SIGNED_REMOTE_USER_IP, remoteUserIpSignature);
            requestBuilder.header("Z-UserAgent", IAMUtil.getUserAgent(IAMUtil.getCurrentRequest()));
        }
    }
}
