package com.zoho.scheduler;

import com.zoho.conf.Configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host's job scheduler (task engine): one fixed thread pool per pool name, its
 * size from the setting {@code <poolName>.threads} (default 4). A submitted one-time job is
 * loaded by class name, instantiated with its public no-argument constructor and run on the pool;
 * failures are logged.
 */
public final class JobScheduler {

	private static final Logger LOG = Logger.getLogger(JobScheduler.class.getName());

	private static final Map<String, JobScheduler> SCHEDULERS = new ConcurrentHashMap<>();

	private final String poolName;
	private final ExecutorService executor;

	private JobScheduler(String poolName) {
		this.poolName = poolName;
		AtomicInteger threads = new AtomicInteger();
		this.executor = Executors.newFixedThreadPool(Math.max(1, Configuration.getInteger(poolName + ".threads", 4)), r -> {
			Thread t = new Thread(r, poolName + "-" + threads.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
	}

	public static JobScheduler getInstance(String threadPoolName) {
		return SCHEDULERS.computeIfAbsent(threadPoolName, JobScheduler::new);
	}

	public void submitOneTimeJob(OneTimeJob job) throws ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Class<?> jobClass = Class.forName(job.getClassName(), true, loader != null ? loader : JobScheduler.class.getClassLoader());
		executor.execute(() -> {
			try {
				((RunnableJob) jobClass.getConstructor().newInstance()).run(job.getJobID());
			} catch (Exception e) {
				LOG.log(Level.SEVERE, e, () -> "One-time job " + job.getClassName() + " (" + job.getJobID() + ") failed on pool " + poolName);
			}
		});
	}
}
