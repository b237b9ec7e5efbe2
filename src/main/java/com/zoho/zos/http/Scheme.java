/*
 * URL schemes; a constant's name is written as-is before "://" in the composed base URL.
 */
package com.zoho.zos.http;

public enum Scheme {
    http, https;
}
