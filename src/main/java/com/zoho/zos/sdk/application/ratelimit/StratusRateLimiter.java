package com.zoho.zos.sdk.application.ratelimit;

/**
 * Abstract base class for rate limiting strategies.
 */
public abstract class StratusRateLimiter {

    /**
     * Executes a rate-limited operation.
     *
     * @throws InterruptedException If interrupted while waiting.
     */
    public abstract void throttledOperation() throws InterruptedException;
}
