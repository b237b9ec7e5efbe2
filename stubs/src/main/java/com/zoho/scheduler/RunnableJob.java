package com.zoho.scheduler;

/**
 * Stand-in for the host scheduler's job contract: a job class with a public no-argument
 * constructor, run with the id of the job it was scheduled as.
 */
public interface RunnableJob {

	void run(long jobID) throws Exception;
}
