/*
 * Lists the operations a web request can name; LegacyAuthorizationHandler switches on these
 * values.
 */
package com.zoho.zos.sdk.application.rest;

public enum OperationType {
    HEAD_OBJECT,
    GET_OBJECT,
    PUT_OBJECT,
    HEAD_BUCKET,
    ZIP_OBJECTS,
    ADD_ELEMENT,
    GET_ELEMENT,
    GET_CONTAINER,
    UPLOAD_FAILURE_CALLBACK,
    MALWARE_SCAN;

}
