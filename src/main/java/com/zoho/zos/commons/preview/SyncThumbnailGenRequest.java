/*
 * Sends one synchronous POST to the preview engine's thumbnail endpoint for the object in a
 * SyncThumbnailGenParam, and turns a non-success reply into a ZOSException. execute chooses the
 * host from configuration and resolves a resource id through PreviewEngineService. It then
 * attaches the service key, the author dataspace, the three encoded detail strings and a signature
 * as query parameters before sending an empty body. Both services are resolved from
 * ComponentRegistry when the instance is constructed, so the registry must already hold them.
 */
package com.zoho.zos.commons.preview;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.conf.Configuration;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.http.HttpMethod;
import com.zoho.zos.http.HttpRequest;
import com.zoho.zos.http.HttpResponse;
import com.zoho.zos.http.SimpleHttpClient;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class SyncThumbnailGenRequest {
    private static final Logger LOG = Logger.getLogger(PreviewInfoHttpRequest.class.getName());

    private static final String END_POINT = "thumbnailgen";

    /**
     * Field initializers run in the constructor, so constructing a request fails if either service
     * cannot be resolved.
     */
    private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
    private final PreviewEngineService previewEngineService = ComponentRegistry.resolve(PreviewEngineService.class);

    private final SyncThumbnailGenParam syncThumbnailGenParam;

    public SyncThumbnailGenRequest(SyncThumbnailGenParam syncThumbnailGenParam) {
        this.syncThumbnailGenParam = syncThumbnailGenParam;
    }

    /**
     * Returns normally only on a success status; otherwise handleServerError throws.
     * try-with-resources closes the response on both paths, after the body has been read.
     */
    public void execute() throws Exception {
        String domain = Configuration.getString("previewengine-thumbnailgen.docs.internal.domain");
        // Any environment value other than "csez", in any letter case, keeps the default domain
        // key; a null environment would throw here.
        if (configurationService.getPreviewEngineEnvironment().equalsIgnoreCase("csez")) {
            domain = Configuration.getString("previewengine-thumbnailgen.docs-csez.internal.domain");
        }
        String host = "https://" + domain;
        HttpRequest.Builder requestBuilder = HttpRequest.builder()
                .withMethod(HttpMethod.POST)
                .withBaseUrl(host)
                .withRequestPath(END_POINT);

        // The resource id is derived from the source object and its own bucket, not from the
        // destination bucket.
        String resourceId = previewEngineService.getPreviewOrThumbnailFileId(syncThumbnailGenParam.getZosObject().getBucket(), syncThumbnailGenParam.getZosObject());

        requestBuilder.addQueryParam("serviceId", configurationService.getPreviewEngineServiceKey());
        requestBuilder.addQueryParam("resource_id", resourceId);
        // The destination bucket's dataspace id is sent as author, tying the generated thumbnails
        // to that dataspace.
        requestBuilder.addQueryParam("author", syncThumbnailGenParam.getDestinationBucket().getDataspaceId());
        requestBuilder.addQueryParam("file_details", syncThumbnailGenParam.prepareOutputDetailsJson());
        requestBuilder.addQueryParam("inputFileInfo", syncThumbnailGenParam.prepareSourceDetailsJson());
        requestBuilder.addQueryParam("outputFileInfo", syncThumbnailGenParam.prepareTargetBucketDetailsJson());
        requestBuilder.addQueryParam("iscsignature", SecurityUtil.sign());

        // All data travels in the query string, so the POST body is an empty byte array.
        requestBuilder.withBody("".getBytes());

        try (HttpResponse response = SimpleHttpClient.builder()
                .build()
                .sendRequest(requestBuilder.build())) {

            LOG.info(() -> String.format("Preview server response code: %s", response.getStatusCode()));
            if (response.isSuccessStatus()) {
                LOG.fine(() -> String.format("Thumbnail generated successfully %s", syncThumbnailGenParam));
            } else {
                // The signature is dropped before the builder is rebuilt to print the full URL,
                // which keeps it out of the log line.
                requestBuilder.removeQueryParam("iscsignature");
                LOG.info(() -> String.format("Preview server response code: [%s] for uri [%s]", response.getStatusCode(), requestBuilder.build().getFullUrl()));
                LOG.fine(() -> "Synchronous preview generation failed" + syncThumbnailGenParam);

                handleServerError(response.getResponseBody());
            }
        }
    }

    /**
     * Reads the whole body and decodes it with the platform default charset to form the exception
     * message, with code PREVIEW_SERVER_ERROR; being protected, a subclass can replace this
     * handling.
     */
    protected void handleServerError(InputStream stream) throws ZOSException, IOException {
        throw new ZOSException(new String(stream.readAllBytes()), ZOSException.ErrorCode.PREVIEW_SERVER_ERROR);
    }
}
