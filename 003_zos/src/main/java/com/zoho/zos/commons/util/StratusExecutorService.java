/*
 * Provides one shared, lazily built scheduled executor backed by a small thread pool whose
 * standard stop and tuning methods are blocked. The first getInstance call builds it with a
 * ThreadPoolExecutor that hands tasks straight to threads, up to the configured limit, and a
 * factory that names each thread and lowers its priority. shutdown, shutdownNow and the pool
 * setters all throw through error(); shutdownStratusExecutorService reaches the parent's shutdown
 * instead.
 */
package com.zoho.zos.commons.util;

import com.zoho.conf.Configuration;
import com.zoho.dfs.commons.concurrent.BoundedScheduledExecutorService;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class StratusExecutorService extends BoundedScheduledExecutorService {

    private static final String POOLED_THREAD_PREFIX = "StratusES-";
    /**
     * Read once at class load, with a default of 3. It caps both the thread count and the parent's
     * bound. It must be at least 1, because the core size is 1 and a smaller maximum makes the
     * ThreadPoolExecutor constructor throw.
     */
    private static final int MAX_SIMULTANEOUS_TASKS = Configuration.getInteger("es.max.concurrent.tasks", 3);

    /**
     * The JVM initializes INSTANCE once, under class-initialization locking, on first access to
     * Holder, so the pool is built only when getInstance is first called.
     */
    private static class Holder {
        private static final StratusExecutorService INSTANCE = new StratusExecutorService();
    }

    public static StratusExecutorService getInstance() {
        return Holder.INSTANCE;
    }

    StratusExecutorService() {
        // The trailing dash is trimmed, so the parent gets StratusES while threads are named
        // StratusES-1, StratusES-2 and so on. With a SynchronousQueue, execute gives a task to an
        // idle thread or starts a new one up to the maximum; when all threads are busy, the
        // backing executor rejects the task instead of queuing it.
        super(
                POOLED_THREAD_PREFIX.substring(0, POOLED_THREAD_PREFIX.length() - 1),
                new BackendThreadPoolExecutor(
                        MAX_SIMULTANEOUS_TASKS,
                        1,
                        TimeUnit.MINUTES,
                        new StratusInternalThreadFactory()
                ),
                MAX_SIMULTANEOUS_TASKS
        );
    }

    public List<Runnable> shutdownNow() {
        return error();
    }

    public void shutdown() {
        error();
    }

    /* package */ void doShutdown() {
        super.shutdown();
    }

    public void shutdownStratusExecutorService() {
        doShutdown();
    }

    /* package */ static List<Runnable> error() {
        // The return type is a list only so that overrides can write return error(); the method
        // always throws.
        throw new RuntimeException("You must not call this method on the global app pool");
    }

    /* package */ static class BackendThreadPoolExecutor extends ThreadPoolExecutor {

        /* package */ BackendThreadPoolExecutor(final int maxPoolSize, final long keepAliveTime, final TimeUnit unit, final ThreadFactory threadFactory) {
            //For fast-rejection behavior. check ThreadPoolExecutor.execute(Runnable)
            super(1, maxPoolSize, keepAliveTime, unit, new SynchronousQueue<Runnable>(), threadFactory);
        }

        private void superShutdown() {
            super.shutdown();
        }

        private List<Runnable> superShutdownNow() {
            return super.shutdownNow();
        }

        @Override
        public void shutdown() {
            error();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return error();
        }

        /**
         * Like the other setters here, this throws, so pool sizes, keep-alive and thread factory
         * stay as the constructor set them.
         */
        @Override
        public void setCorePoolSize(final int corePoolSize) {
            error();
        }

        private void superSetCorePoolSize(final int corePoolSize) {
            super.setCorePoolSize(corePoolSize);
        }

        @Override
        public void allowCoreThreadTimeOut(final boolean value) {
            error();
        }

        @Override
        public void setMaximumPoolSize(final int maximumPoolSize) {
            error();
        }

        @Override
        public void setKeepAliveTime(final long time, final TimeUnit unit) {
            error();
        }

        private void superSetKeepAliveTime(final long time, final TimeUnit unit) {
            super.setKeepAliveTime(time, unit);
        }

        @Override
        public void setThreadFactory(final ThreadFactory threadFactory) {
            error();
        }
    }

    private static class StratusInternalThreadFactory implements ThreadFactory {

        private final AtomicInteger counter = new AtomicInteger();
        private final ThreadFactory threadFactory = Executors.privilegedThreadFactory();

        @Override
        public Thread newThread(final Runnable runnable) {
            final Thread newthread = threadFactory.newThread(runnable);
            // A per-factory counter starting at 1 numbers the threads, so the first thread created
            // is StratusES-1.
            newthread.setName(POOLED_THREAD_PREFIX + counter.incrementAndGet());
            // NORM_PRIORITY is 5, so pool threads run at priority 4.
            newthread.setPriority(Thread.NORM_PRIORITY-1);
            return newthread;
        }

        public int getCount() {
            return counter.get();
        }
    }
}
