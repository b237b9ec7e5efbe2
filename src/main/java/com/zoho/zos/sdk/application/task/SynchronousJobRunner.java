/*
 * Runs a one-time job in the caller's thread by creating the named class reflectively and running
 * it with the job ID.
 */
package com.zoho.zos.sdk.application.task;

import com.zoho.scheduler.OneTimeJob;
import com.zoho.scheduler.RunnableJob;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SynchronousJobRunner implements JobRunner {
	private static final Logger LOG = Logger.getLogger(SynchronousJobRunner.class.getName());

	@Override
	public void submitOneTimeJob(String threadPoolName, OneTimeJob oneTimeJob) throws StratusSchedulerException {
		try {
			Class<?> impl = Class.forName(oneTimeJob.getClassName());
			RunnableJob runnableJob = (RunnableJob) (impl.getConstructor().newInstance());
			runnableJob.run(oneTimeJob.getJobID());
		} catch (Exception e) {
			LOG.log(Level.SEVERE,  e, () -> {return ("Error when executing one time job");});
		}
	}
}
