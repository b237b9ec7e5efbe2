/*
 * Starts the scheduled soft delete of expired data for a job id.
 */
package com.zoho.zos.commons.service.impl;

public interface SoftDeleteTxnWrapper {
    void startSoftDeleteSchedule(long jobID) throws Exception;
}
