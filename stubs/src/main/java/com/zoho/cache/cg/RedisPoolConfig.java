package com.zoho.cache.cg;

/**
 * Stand-in for the host's Redis pool settings: database index, pool size and the read,
 * connection and borrow-wait timeouts in milliseconds.
 */
public record RedisPoolConfig(int db, int maxActiveConnections, int readTimeout, int connectionTimeout, int maxWait) {
}
