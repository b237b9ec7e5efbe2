/*
 * Lists the kinds of caller a principal can report through getType.
 */
package com.zoho.zos.sdk.application.rest.principal;

public enum PrincipalType {
    USER, ANONYMOUS, Z_SERVICE, NIMBUS, EDGE_USER;
}
