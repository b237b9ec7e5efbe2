package com.zoho.cache.cg;

/**
 * Stand-in for the host's Redis pool settings: database index, pool size and the read,
 * connection and borrow-wait timeouts in milliseconds.
 */
public class RedisPoolConfig {

	private final int db;
	private final int maxActiveConnections;
	private final int readTimeout;
	private final int connectionTimeout;
	private final int maxWait;

	public RedisPoolConfig(int db, int maxActiveConnections, int readTimeout, int connectionTimeout, int maxWait) {
		this.db = db;
		this.maxActiveConnections = maxActiveConnections;
		this.readTimeout = readTimeout;
		this.connectionTimeout = connectionTimeout;
		this.maxWait = maxWait;
	}

	int getDb() {
		return db;
	}

	int getMaxActiveConnections() {
		return maxActiveConnections;
	}

	int getReadTimeout() {
		return readTimeout;
	}

	int getConnectionTimeout() {
		return connectionTimeout;
	}

	int getMaxWait() {
		return maxWait;
	}
}
