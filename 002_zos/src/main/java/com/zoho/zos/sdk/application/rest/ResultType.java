package com.zoho.zos.sdk.application.rest;

/**
 * The two outcomes an authorization handler can report.
 */
public enum ResultType {

    /**
     * Marks the request as allowed and will be carried out
     */
    ALLOW,

    /**
     * Marks the request as denied and will be marked unauthorized
     */
    DENY,

}
