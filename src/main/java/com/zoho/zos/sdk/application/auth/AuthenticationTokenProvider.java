/*
 * Base for token providers: subclasses supply the OAuth token, while the IAM ticket is read here.
 */
package com.zoho.zos.sdk.application.auth;

import com.adventnet.iam.IAMUtil;

public abstract class AuthenticationTokenProvider {

    public abstract String getOAuthToken();

    public String getIAMTicket() {
        IAMUtil.TokenType tokenType = authenticationTokenType();
        if (IAMUtil.TokenType.TICKET == tokenType) {
            return IAMUtil.getCurrentTicket();
        }
        return null;
    }

    /**
     * Package-private so that subclasses in this package, and getIAMTicket, read the token type
     * through one overridable point.
     */
    IAMUtil.TokenType authenticationTokenType() {
        return IAMUtil.getCurrentTokenType();
    }
}
