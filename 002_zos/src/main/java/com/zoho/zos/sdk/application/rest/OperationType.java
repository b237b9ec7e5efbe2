package com.zoho.zos.sdk.application.rest;

/**
 * Denotes the type of the operation
 */
public enum OperationType {
    /**
     * LegacyAuthorizationHandler authorizes only GET_OBJECT and PUT_OBJECT.
     */
    HEAD_OBJECT,
    GET_OBJECT,
    PUT_OBJECT,
    HEAD_BUCKET,
    ZIP_OBJECTS,
    ADD_ELEMENT,
    GET_ELEMENT,
    GET_CONTAINER;
}
