/*
 * The HTTP verbs a request can use; each constant's name is sent as the method.
 */
package com.zoho.zos.http;

public enum HttpMethod {
    GET, POST, PUT, DELETE;
}
