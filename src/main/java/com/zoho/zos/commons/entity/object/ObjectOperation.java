/*
 * Contract for an operation that is run by calling doExecute.
 */
package com.zoho.zos.commons.entity.object;

public interface ObjectOperation {

    void doExecute();
}
