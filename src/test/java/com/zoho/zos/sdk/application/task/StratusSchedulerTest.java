/*
 * Checks where StratusScheduler runs a one-time job: with the host's default mode it runs on a
 * pool thread whose name starts with the pool name, and with production set to false it runs
 * inline on the caller's thread. RecordingJob reports the thread by writing its name to a system
 * property keyed by job id, which the test then reads. The runner is fixed when StratusScheduler
 * is initialised, so the second case loads fresh copies of the classes in a new class loader after
 * setting the property.
 */
package com.zoho.zos.sdk.application.task;

import com.zoho.conf.Configuration;
import com.zoho.scheduler.OneTimeJob;
import com.zoho.scheduler.RunnableJob;
import com.zoho.zos.TestHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URL;
import java.net.URLClassLoader;

import static org.junit.jupiter.api.Assertions.*;

class StratusSchedulerTest {

	/** Records, in a system property, the thread each job id ran on. */
	public static class RecordingJob implements RunnableJob {
		@Override
		public void run(long jobID) {
			// System properties are shared by all class loaders, so a job running from the fresh
			// copy of the classes can still report back to this test.
			System.setProperty("bg.job." + jobID, Thread.currentThread().getName());
		}
	}

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	@Test
	void oneTimeJobRunsOnThePoolInProductionAndInlineOtherwise() throws Exception {
		String pool = StratusScheduler.ZIP_EXTRACT_TASK_POOL;
		StratusScheduler.registerOneTimeJob(pool, new OneTimeJob(RecordingJob.class.getName(), 7101L));
		// The pool runs the job asynchronously: this polls up to 100 times at 100 ms, about ten
		// seconds, and stops as soon as the property appears.
		for (int i = 0; i < 100 && System.getProperty("bg.job.7101") == null; i++) {
			Thread.sleep(100);
		}
		// The empty default turns a job that never ran into a failed assertion instead of a
		// NullPointerException.
		assertTrue(System.getProperty("bg.job.7101", "").startsWith(pool));
		// A job class name that cannot be found is refused with StratusSchedulerException.
		assertThrows(StratusSchedulerException.class, () -> StratusScheduler.registerOneTimeJob(pool, new OneTimeJob("bg.NoSuchJob", 7102L)));

		// The runner is chosen when StratusScheduler is initialised, so development mode takes a fresh copy of the classes.
		System.setProperty("production", "false");
		// Parenting on the platform class loader keeps these classes out of reach of the
		// application class loader, so StratusScheduler initialises again and reads production as
		// "false".
		try (URLClassLoader fresh = new URLClassLoader(new URL[] {location(StratusScheduler.class), location(OneTimeJob.class),
				location(Configuration.class), location(RecordingJob.class)}, ClassLoader.getPlatformClassLoader())) {
			Class<?> jobType = fresh.loadClass(OneTimeJob.class.getName());
			Object job = jobType.getConstructor(String.class, long.class).newInstance(RecordingJob.class.getName(), 7103L);
			// Reflection is needed because the fresh OneTimeJob is a different type from the one
			// this test compiled against.
			fresh.loadClass(StratusScheduler.class.getName()).getMethod("registerOneTimeJob", String.class, jobType).invoke(null, pool, job);
		} finally {
			// Cleared in finally so the development-mode setting does not reach later tests on the
			// same JVM.
			System.clearProperty("production");
		}
		// An inline run finishes before invoke returns, so no polling is needed and the recorded
		// name is the test thread's own.
		assertEquals(Thread.currentThread().getName(), System.getProperty("bg.job.7103"));
	}

	/**
	 * Returns the jar or directory a class was loaded from, used to build the fresh loader's
	 * classpath.
	 */
	private static URL location(Class<?> type) {
		return type.getProtectionDomain().getCodeSource().getLocation();
	}
}
