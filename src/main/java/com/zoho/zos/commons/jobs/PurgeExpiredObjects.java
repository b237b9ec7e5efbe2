/*
 * Scheduler job that hands each run to the PurgeTxnWrapper bean. The bean is looked up once in the
 * constructor; a lookup failure is logged at SEVERE and rethrown, so the job instance is never
 * created. Each run logs start and end times in epoch milliseconds around the purge call.
 */
package com.zoho.zos.commons.jobs;

import com.zoho.scheduler.RunnableJob;
import com.zoho.zos.commons.exceptions.BeanLookupException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.service.impl.PurgeTxnWrapper;

import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PurgeExpiredObjects implements RunnableJob {
    private final PurgeTxnWrapper purgeTxnWrapper;
    private static final Logger LOG = Logger.getLogger(PurgeExpiredObjects.class.getName());

    public PurgeExpiredObjects() throws BeanLookupException {
        try {
            purgeTxnWrapper = BeanManager.lookup("PurgeTxnWrapper", PurgeTxnWrapper.class);
        } catch (BeanLookupException e) {
            LOG.log(Level.SEVERE, "Exception while bean init for purge objects", e);
            throw e;
        }
    }

    @Override
    public void run(long jobID) throws Exception {
        LOG.info(() -> String.format("Going to start purge expiration task %s", Instant.now().toEpochMilli()));
        // Any exception from the purge propagates to the scheduler, and the end log is then
        // skipped.
        purgeTxnWrapper.startExpiredResourcePurge(jobID);
        LOG.info(() -> String.format("Purge expiration task ended %s", Instant.now().toEpochMilli()));
    }
}
