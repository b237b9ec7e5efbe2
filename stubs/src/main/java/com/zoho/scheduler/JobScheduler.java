package com.zoho.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host's job scheduler (task engine): one thread pool of 4 threads per pool
 * name. A job is loaded by class name,
 * instantiated with its public no-argument constructor and run on the pool, once when submitted as
 * a one-time job, or every interval when scheduled as a repetitive job; failures are logged.
 */
public final class JobScheduler {

	private static final Logger LOG = Logger.getLogger(JobScheduler.class.getName());

	private static final Map<String, JobScheduler> SCHEDULERS = new ConcurrentHashMap<>();

	private final String poolName;
	private final ScheduledExecutorService executor;

	private JobScheduler(String poolName) {
		this.poolName = poolName;
		AtomicInteger threads = new AtomicInteger();
		this.executor = Executors.newScheduledThreadPool(4, r -> {
			Thread t = new Thread(r, poolName + "-" + threads.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
	}

	public static JobScheduler getInstance(String threadPoolName) {
		return SCHEDULERS.computeIfAbsent(threadPoolName, JobScheduler::new);
	}

	public void submitOneTimeJob(OneTimeJob job) throws ClassNotFoundException {
		Class<?> jobClass = load(job.getClassName());
		executor.execute(() -> run(jobClass, job.getJobID()));
	}

	/** Runs a new instance of the job class every intervalSeconds, the first time one interval from now. */
	public void scheduleRepetitiveJob(String className, long jobID, long intervalSeconds) throws ClassNotFoundException {
		Class<?> jobClass = load(className);
		executor.scheduleWithFixedDelay(() -> run(jobClass, jobID), intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
	}

	private static Class<?> load(String className) throws ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return Class.forName(className, true, loader != null ? loader : JobScheduler.class.getClassLoader());
	}

	private void run(Class<?> jobClass, long jobID) {
		try {
			((RunnableJob) jobClass.getConstructor().newInstance()).run(jobID);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, e, () -> "Job " + jobClass.getName() + " (" + jobID + ") failed on pool " + poolName);
		}
	}
}
