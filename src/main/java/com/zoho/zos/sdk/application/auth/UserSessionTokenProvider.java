/*
 * OAuth token provider that first asks a configured StratusClientHandler, loaded by name from the
 * configuration service. Without a handler it falls back to the current IAM context.
 */
package com.zoho.zos.sdk.application.auth;

import com.adventnet.iam.IAMUtil;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.ApiImplLoader;
import com.zoho.zos.sdk.application.StratusClientHandler;

public class UserSessionTokenProvider extends AuthenticationTokenProvider {

    private final ConfigurationService configurationService;

    public UserSessionTokenProvider(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public String getOAuthToken() {
        // A non-null handler takes priority, and its result is returned even if that result is
        // null.
        StratusClientHandler handler = ApiImplLoader.getImplementation(configurationService.getHandlerImpl(),
                StratusClientHandler.class);
        if (handler != null) {
            return handler.getOAuthToken();
        }
        IAMUtil.TokenType tokenType = authenticationTokenType();
        // With no handler, the current ticket counts as the OAuth token only when the context's
        // token type is OAUTHTOKEN; any other type yields null.
        if (IAMUtil.TokenType.OAUTHTOKEN == tokenType) {
            return IAMUtil.getCurrentTicket();
        }
        return null;
    }
}
