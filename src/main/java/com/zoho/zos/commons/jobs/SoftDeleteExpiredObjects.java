/*
 * Scheduled job that soft-deletes expired objects. The constructor resolves a SoftDeleteTxnWrapper
 * bean once, and each run hands its job id to that wrapper, logging start and end times in epoch
 * milliseconds.
 */
package com.zoho.zos.commons.jobs;

import com.zoho.scheduler.RunnableJob;
import com.zoho.zos.commons.exceptions.BeanLookupException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.service.impl.SoftDeleteTxnWrapper;
import com.zoho.zos.commons.service.impl.SoftDeleteTxnWrapperImpl;

import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftDeleteExpiredObjects implements RunnableJob {

    private final SoftDeleteTxnWrapper softDeleteTxnWrapper;
    private static final Logger LOG = Logger.getLogger(SoftDeleteExpiredObjects.class.getName());

    public SoftDeleteExpiredObjects() throws BeanLookupException {

        // A failed lookup is logged and rethrown, so no job instance is built without its wrapper.
        try {
            softDeleteTxnWrapper = (SoftDeleteTxnWrapper) BeanManager.lookup("SoftDeleteTxnWrapper", SoftDeleteTxnWrapperImpl.class);
        } catch (BeanLookupException e) {
            LOG.log(Level.SEVERE, "Exception while bean init for purge objects", e);
            throw e;
        }
    }

    @Override
    public void run(long jobID) throws Exception {

        LOG.info(() -> String.format("Going to start Soft Delete expiration task %s", Instant.now().toEpochMilli()));

        // If this call throws, the end message below is not logged and the exception propagates to
        // the caller.
        softDeleteTxnWrapper.startSoftDeleteSchedule(jobID);

        LOG.info(() -> String.format("Soft Delete expiration task ended %s", Instant.now().toEpochMilli()));
    }
}
