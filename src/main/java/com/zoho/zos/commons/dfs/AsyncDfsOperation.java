/*
 * Runs submitted tasks in the background on one static pool of five threads; submit does not wait
 * for them.
 */
package com.zoho.zos.commons.dfs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncDfsOperation {
    private static final int THREAD_COUNT = 5;
    private static final ExecutorService EXECUTOR_SERVICE =
            Executors.newFixedThreadPool(THREAD_COUNT);

    public static void submit(final Runnable runnable) {
        EXECUTOR_SERVICE.submit(runnable);
    }
}
