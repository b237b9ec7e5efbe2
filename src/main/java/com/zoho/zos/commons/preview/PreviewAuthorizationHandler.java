package com.zoho.zos.commons.preview;

import com.zoho.zos.sdk.application.rest.ResultType;

/**
 * Extension point: subclasses decide whether a preview request is allowed and return the result.
 */
public abstract class PreviewAuthorizationHandler {

    /**
     * authorizePreview method is needed to be overridden to authorize the preview.
     * @param previewRequest
     * @return the authorization result
     */
    public abstract ResultType authorizePreview(PreviewRequest previewRequest);
}
