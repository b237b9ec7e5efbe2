/*
 * Hands the job to the scheduler for the named pool and wraps any failure in
 * StratusSchedulerException, so callers see one checked type.
 */
package com.zoho.zos.sdk.application.task;

import com.zoho.scheduler.JobScheduler;
import com.zoho.scheduler.OneTimeJob;

public class TaskEngineJobRunner implements JobRunner {
	@Override
	public void submitOneTimeJob(String threadPoolName, OneTimeJob oneTimeJob) throws StratusSchedulerException {
		try {
			JobScheduler.getInstance(threadPoolName).submitOneTimeJob(oneTimeJob);
		} catch (Exception e) {
			throw new StratusSchedulerException(e);
		}
	}
}
