/*
 * Starts the expired-resource purge for the given job id.
 */
package com.zoho.zos.commons.service.impl;

public interface PurgeTxnWrapper {
    void startExpiredResourcePurge(long jobID) throws Exception;
}
