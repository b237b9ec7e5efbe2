/*
 * Deletes a bucket by sending DELETE to storage/client/b/ plus the bucket name, and records
 * whether the response had a success status. Unlike the create and CORS requests, it sends no
 * client request id or client version header.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.http.HttpMethod;
import com.zoho.zos.http.HttpRequest;
import com.zoho.zos.http.HttpResponse;
import com.zoho.zos.sdk.application.auth.AuthInfo;

import java.util.logging.Logger;

public class DeleteBucketHttpRequest extends AbstractBaseHttpRequest {

    private static final Logger LOG = Logger.getLogger(CreateBucketHttpRequest.class.getName());

    private final String bucketName;

    private boolean status = false;

    private int statusCode;

    private static final String END_POINT = "storage/client/b/";
    public DeleteBucketHttpRequest(String bucketName, AuthInfo authInfo, final String serviceName, final String stratusServerUrl) {
        super(serviceName, stratusServerUrl, authInfo);
        this.bucketName = bucketName;
    }

    /**
     * sends the http request to stratus
     *
     * @throws Exception If an error occur during execution
     */
    public void execute() throws Exception {
        HttpRequest.Builder requestBuilder = HttpRequest
                .builder()
                .withMethod(HttpMethod.DELETE)
                .withBaseUrl(stratusHost)
                .withRequestPath(END_POINT + bucketName);

        authorizeRequest(requestBuilder);

        requestBuilder
                .addRequestHeader(USER_AGENT_HEADER_NAME, getUserAgentInfo())
                .addRequestHeader("x-service", serviceName);

        setSignedRemoteUserIp(requestBuilder);

        // A non-success response raises nothing: status stays false and statusCode stays 0, so
        // DefaultBucketSupport.delete returns 0 for a failed delete.
        try (HttpResponse response = getHttpClient().sendRequest(requestBuilder.build())) {
            if (response.isSuccessStatus()) {
               this.status = true;
               this.statusCode = response.getStatusCode();
            }
        }
    }

    public boolean getStatus() {
        return status;
    }

    /**
     * Holds the real code only for success responses; it is 0 before execute or after a failure.
     */
    public int getStatusCode() {
        return statusCode;
    }
}
