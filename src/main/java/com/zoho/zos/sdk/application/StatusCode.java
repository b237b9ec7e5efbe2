/*
 * Each constant stores its numeric HTTP code in a final field, and getStatus returns it; NOT_FOUND
 * gives 404.
 */
package com.zoho.zos.sdk.application;

/**
 * HTTP status codes the storage server's answers are compared with.
 */
public enum StatusCode {
    OK(200), NOT_FOUND(404), INTERNAL_SERVER_ERROR(500);

    private final int status;

    StatusCode(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
