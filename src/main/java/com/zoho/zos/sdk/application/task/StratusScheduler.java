/*
 * Picks one JobRunner when the class loads and forwards every job registration to it.
 */
package com.zoho.zos.sdk.application.task;

import com.zoho.conf.Configuration;
import com.zoho.scheduler.OneTimeJob;

public final class StratusScheduler {
    public static final String ZIP_EXTRACT_TASK_POOL = "com.zoho.stratus.ZipExtractTaskPool";
    /**
     * Set only by the static block below, so the runner stays fixed once the class is loaded.
     */
    private static JobRunner JOB_RUNNER;

    static {
        // Production uses the task engine; otherwise jobs run synchronously in the caller's thread
        if("true".equalsIgnoreCase(Configuration.getString("production"))) {
            JOB_RUNNER = new TaskEngineJobRunner();
        } else {
            JOB_RUNNER = new SynchronousJobRunner();
        }
    }

    /**
     * The synchronous runner ignores threadPoolName.
     */
    public static void registerOneTimeJob(String threadPoolName, OneTimeJob job) throws StratusSchedulerException {
        JOB_RUNNER.submitOneTimeJob(threadPoolName, job);
    }
}
