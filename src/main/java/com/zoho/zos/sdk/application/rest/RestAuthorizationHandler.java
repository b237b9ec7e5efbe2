/*
 * Subclasses decide each request; intercept returns its input unchanged unless overridden.
 */
package com.zoho.zos.sdk.application.rest;

public abstract class RestAuthorizationHandler {

    public abstract AuthorizationResult authorizeWebRequest(WebRequest request);

    public WebRequest intercept(WebRequest original) {
        return original;
    }

}
