/*
 * Lists three TTL operations: SET, UPDATE and RESET.
 */
package com.zoho.zos.commons.entity.element;

public enum TTLOperationType {
    SET,
    UPDATE,
    RESET
}
