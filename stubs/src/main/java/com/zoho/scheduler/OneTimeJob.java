package com.zoho.scheduler;

/**
 * Stand-in for the host scheduler's one-time job description: the fully qualified name of a
 * {@link RunnableJob} class and the job id passed to its run method.
 */
public class OneTimeJob {

	private final String className;
	private final long jobID;

	public OneTimeJob(String className, long jobID) {
		this.className = className;
		this.jobID = jobID;
	}

	public String getClassName() {
		return className;
	}

	public long getJobID() {
		return jobID;
	}
}
