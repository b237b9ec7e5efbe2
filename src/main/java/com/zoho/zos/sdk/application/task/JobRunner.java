/*
 * Contract for submitting a one-time job to a named thread pool.
 */
package com.zoho.zos.sdk.application.task;

import com.zoho.scheduler.OneTimeJob;

public interface JobRunner {
	public void submitOneTimeJob(String threadPoolName, OneTimeJob oneTimeJob) throws StratusSchedulerException;
}
