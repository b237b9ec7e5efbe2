/*
 * Deletes a bucket by sending a DELETE to storage/client/b/ followed by the bucket name, with
 * authorization, User-Agent and service headers. It records whether the reply was 2xx. Unlike the
 * create request, it sends no request ID and raises nothing when the server rejects the call.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.http.HttpMethod;
import com.zoho.zos.http.HttpRequest;
import com.zoho.zos.http.HttpResponse;
import com.zoho.zos.sdk.application.auth.AuthInfo;

import java.util.logging.Logger;

public class DeleteBucketHttpRequest extends AbstractBaseHttpRequest {

    private static final Logger LOG = Logger.getLogger(DeleteBucketHttpRequest.class.getName());
    private static final String END_POINT = "storage/client/b/";

    private final String bucketName;
    private boolean status = false;
    private int statusCode;

    public DeleteBucketHttpRequest(String bucketName, AuthInfo authInfo, String serviceName, String stratusServerUrl) {
        super(serviceName, stratusServerUrl, authInfo);
        this.bucketName = bucketName;
    }

    public void execute() throws Exception {
        HttpRequest.Builder requestBuilder = HttpRequest.builder()
                .withMethod(HttpMethod.DELETE)
                .withBaseUrl(stratusHost)
                .withRequestPath(END_POINT + bucketName);

        authorizeRequest(requestBuilder);

        requestBuilder.addRequestHeader("User-Agent", getUserAgentInfo())
                .addRequestHeader("x-service", serviceName);

        setSignedRemoteUserIp(requestBuilder);

        try (HttpResponse response = this.getHttpClient().sendRequest(requestBuilder.build())) {
            // The status code is stored only on success. On failure, status stays false and
            // statusCode stays 0, so the actual error code is not kept.
            if (response.isSuccessStatus()) {
                status = true;
                statusCode = response.getStatusCode();
            }
        }
    }

    public boolean getStatus() {
        return status;
    }

    /**
     * Returns 0 after a failed call or before execute runs.
     */
    public int getStatusCode() {
        return statusCode;
    }
}
