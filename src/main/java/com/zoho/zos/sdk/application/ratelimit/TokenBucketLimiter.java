package com.zoho.zos.sdk.application.ratelimit;

import java.util.logging.Logger;

/**
 * Implementation of the token bucket algorithm for rate limiting.
 * It ensures that the maximum number of requests per minute is not exceeded
 * while allowing for short bursts up to the capacity.
 */
public class TokenBucketLimiter extends StratusRateLimiter {

    private static final Logger LOG = Logger.getLogger(TokenBucketLimiter.class.getName());

    private final int maxRequestsPerMinute;
    private final long refillIntervalMillis;
    private final Object lock = new Object();
    private double availableTokens;
    private long lastRefillTime;

    /**
     * Constructs a new {@code TokenBucketLimiter} with the specified maximum requests per minute.
     *
     * @param maxRequestsPerMinute Maximum number of requests allowed per minute.
     * @throws IllegalArgumentException if maxRequestsPerMinute is less than or equal to 0.
     */
    public TokenBucketLimiter(int maxRequestsPerMinute) {
        if (maxRequestsPerMinute <= 0) {
            throw new IllegalArgumentException("Requests per minute must be greater than 0");
        }
        this.maxRequestsPerMinute = maxRequestsPerMinute;
        // Uses integer division: 120 per minute gives 500 ms per token, and 7 per minute gives
        // 8571 ms, dropping the remainder.
        this.refillIntervalMillis = 60000L / maxRequestsPerMinute; 
        // The bucket starts empty, so the first call waits unless at least one interval has passed
        // since construction.
        this.availableTokens = 0;
        this.lastRefillTime = System.currentTimeMillis();
    }

    /**
     * Attempts to execute a throttled operation.
     * <p>
     * This method ensures that the number of requests does not exceed the allowed rate. If the token bucket is empty,
     * it waits until a token becomes available.
     * </p>
     *
     * @throws InterruptedException if the thread is interrupted while waiting.
     */
    @Override
    public void throttledOperation() throws InterruptedException {
        synchronized (lock) {
            long currentTime = System.currentTimeMillis();
            refillTokens(currentTime);

            while (availableTokens < 1) {
                // refillTokens has just set lastRefillTime to currentTime, so this evaluates to a
                // full refill interval.
                long waitTime = refillIntervalMillis - (currentTime - lastRefillTime);
                LOG.info(() -> "Throttling, waiting for " + waitTime + " milliseconds");
                // wait releases the lock, letting other callers enter while this one sleeps.
                lock.wait(waitTime);
                currentTime = System.currentTimeMillis();
                refillTokens(currentTime);
            }
            availableTokens--;
            lastRefillTime = System.currentTimeMillis();
            LOG.info(()-> "Throttled operation executed at: " + lastRefillTime);
        }
    }

    /**
     * Refills tokens in the bucket based on the elapsed time since the last refill.
     * <p>
     * The number of tokens added is proportional to the time elapsed and the configured rate.
     * </p>
     *
     * @param currentTime the current time in milliseconds.
     */
    private void refillTokens(long currentTime) {
        long timeSinceLastRefill = currentTime - lastRefillTime;
        double tokensToAdd = (double) timeSinceLastRefill / refillIntervalMillis;
        // Tokens accrue fractionally and are capped at one minute's worth, which bounds the burst
        // size. For example, 250 ms at 500 ms per token adds 0.5.
        availableTokens = Math.min(maxRequestsPerMinute, availableTokens + tokensToAdd);
        lastRefillTime = currentTime;
    }
}
