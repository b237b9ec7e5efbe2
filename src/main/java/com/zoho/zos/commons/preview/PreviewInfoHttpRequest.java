/*
 * Fetches the preview and thumbnail status of one object from the preview engine over HTTP. The
 * constructor takes the object from a PreviewStatusParam. execute() then picks the internal domain
 * from configuration, looks up the bucket and validates the object. It sends a signed GET to the
 * internalpreviewinfo path and maps a successful JSON body into a PreviewStatus. A non-success
 * response is logged without its signature and handed to the overridable handleServerError, which
 * by default throws.
 */
package com.zoho.zos.commons.preview;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.conf.Configuration;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.util.Jackson;
import com.zoho.zos.http.HttpMethod;
import com.zoho.zos.http.HttpRequest;
import com.zoho.zos.http.HttpResponse;
import com.zoho.zos.http.SimpleHttpClient;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class PreviewInfoHttpRequest {
    private static final Logger LOG = Logger.getLogger(PreviewInfoHttpRequest.class.getName());
    /**
     * All three services are looked up in the ComponentRegistry once per instance, when the fields
     * are initialised.
     */
    private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
    private final PreviewEngineService previewEngineService = ComponentRegistry.resolve(PreviewEngineService.class);
    private final BucketService bucketService = ComponentRegistry.resolve(BucketService.class);
    private static final String END_POINT = "internalpreviewinfo";
    private final ZOSObject zosObject;
    private PreviewStatus previewStatus;

    public PreviewInfoHttpRequest(PreviewStatusParam previewStatusParam) {
        this.zosObject = previewStatusParam.getZosObject();
    }

    public PreviewStatus execute() throws Exception {
        String domain = Configuration.getString("previewengine.docs.internal.domain");
        // An environment equal to "csez", compared without regard to case, switches to a separate
        // domain key. Any other value keeps the default docs domain.
        if(configurationService.getPreviewEngineEnvironment()
                .equalsIgnoreCase("csez")) {
            domain = Configuration.getString("previewengine.docs-csez.internal.domain");
        }

        final ZOSBucket zosBucket = bucketService.lookupByName(zosObject.getBucket().getName());
        // This fails early with BUCKET_NOT_FOUND before any request is built. The bucket found
        // here, not the object's own bucket reference, supplies the dataspace id and the resource
        // id below.
        if (zosBucket == null) {
            throw new ZOSException("Bucket not found", ZOSException.ErrorCode.BUCKET_NOT_FOUND);
        }

        PreviewEngineService.validateObjectAndSetVersion(zosObject);

        String url = "https://" + domain;

        HttpRequest.Builder httpBuilder = HttpRequest.builder()
                .withMethod(HttpMethod.GET)
                .withBaseUrl(url)
                .withRequestPath(END_POINT);

        httpBuilder.addQueryParam("owner", String.valueOf(zosBucket.getDataspaceId()));
        httpBuilder.addQueryParam("resourceId", previewEngineService.getPreviewOrThumbnailFileId(zosBucket, zosObject));
        httpBuilder.addQueryParam("version", zosObject.getVersion());
        httpBuilder.addQueryParam("serviceId", configurationService.getPreviewEngineServiceKey());
        httpBuilder.addQueryParam("iscsignature", SecurityUtil.sign());

        // try-with-resources closes the response once the body has been parsed or the error has
        // been raised.
        try (HttpResponse httpResponse = SimpleHttpClient.builder().build().sendRequest(httpBuilder.build())) {
            if (httpResponse.isSuccessStatus()) {
                this.previewStatus = Jackson.mapper().readValue(httpResponse.getResponseBody().readAllBytes(), PreviewStatus.class);
            } else {
                // keep the signature out of the logged url
                httpBuilder.removeQueryParam("iscsignature");
                LOG.info(() -> String.format("Preview server response code: [%s] for uri [%s]",
                        httpResponse.getStatusCode(),
                        httpBuilder.build().getFullUrl()));
                // By default this reads the whole body as the exception message, using the
                // platform charset, and throws REMOTE_SERVER_ERROR. previewStatus is left
                // unchanged. If an override returns instead of throwing, execute() returns the
                // field's earlier value, which is null on a first call.
                handleServerError(httpResponse.getResponseBody());
            }
        }

        return previewStatus;
    }

    protected void handleServerError(InputStream responseBody) throws ZOSException, IOException {
        throw new ZOSException(
                new String(responseBody.readAllBytes()),
                ZOSException.ErrorCode.REMOTE_SERVER_ERROR);
    }
}
