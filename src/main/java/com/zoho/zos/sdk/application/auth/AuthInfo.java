/*
 * Mutable holder for an auth token and two flags that record whether that token is a cookie ticket
 * or an OAuth token; both flags stay false otherwise.
 */
package com.zoho.zos.sdk.application.auth;

public class AuthInfo {
    private String token;

    private boolean cookieUsed;

    private boolean oauthUsed;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isCookieUsed() {
        return cookieUsed;
    }

    public void setCookieUsed(boolean cookieUsed) {
        this.cookieUsed = cookieUsed;
    }

    public boolean isOauthUsed() {
        return oauthUsed;
    }

    public void setOauthUsed(boolean oauthUsed) {
        this.oauthUsed = oauthUsed;
    }
}
