/*
 * Fallback authorization handler that denies every request and logs at INFO that no handler was
 * configured.
 */
package com.zoho.zos.sdk.application.rest;

import java.util.logging.Logger;

public class DefaultAuthorizationHandler extends RestAuthorizationHandler {

    private static final Logger LOG = Logger.getLogger(DefaultAuthorizationHandler.class.getName());

    @Override
    public AuthorizationResult authorizeWebRequest(WebRequest webRequest) {
        LOG.info(() -> "Rest Authorization Handler has not been configured, so denying the request");
        // The key stays -1 and the header map empty, the builder defaults.
        return AuthorizationResult.builder().withResultType(ResultType.DENY).build();
    }

}
