/*
 * Lazily created singleton wrapping a fixed-size thread pool. The pool size comes from the
 * configuration key es.max.concurrent.tasks and defaults to 3. The holder class defers creating
 * the pool until the first getInstance call. Tasks beyond the pool size wait in the pool's queue.
 */
package com.zoho.zos.commons.util;

import com.zoho.conf.Configuration;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class StratusExecutorService {

    private final ThreadPoolExecutor threadPoolExecutor;
    /**
     * Read once when the class loads, so later configuration changes do not resize the pool.
     */
    private static final int MAX_SIMULTANEOUS_TASKS = Configuration.getInteger("es.max.concurrent.tasks", 3);

    // lazy holder class initialization on demand
    private static class Holder {

        private static final StratusExecutorService INSTANCE = new StratusExecutorService();
    }

    public static StratusExecutorService getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Package-private, so each extra instance created inside the package starts its own separate
     * pool.
     */
    StratusExecutorService() {
        threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(MAX_SIMULTANEOUS_TASKS);
    }

    public void execute(Runnable runnable) {
        threadPoolExecutor.execute(runnable);
    }

    public boolean isShutDown() {
        return threadPoolExecutor.isShutdown();
    }
}
