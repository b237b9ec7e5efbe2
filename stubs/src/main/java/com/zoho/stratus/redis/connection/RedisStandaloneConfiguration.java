package com.zoho.stratus.redis.connection;

/**
 * Stand-in for the storage platform's settings of one Redis connection pool: pool name, database,
 * pool size and timeouts in milliseconds.
 */
public class RedisStandaloneConfiguration {

	private final String poolName;
	private final int dbName;
	private final int maxActiveConnections;
	private final int readTimeout;
	private final int connectionTimeout;
	private final int maxWait;

	private RedisStandaloneConfiguration(Builder builder) {
		this.poolName = builder.poolName;
		this.dbName = builder.dbName;
		this.maxActiveConnections = builder.maxActiveConnections;
		this.readTimeout = builder.readTimeout;
		this.connectionTimeout = builder.connectionTimeout;
		this.maxWait = builder.maxWait;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public String getPoolName() {
		return poolName;
	}

	public int getDbName() {
		return dbName;
	}

	public int getMaxActiveConnections() {
		return maxActiveConnections;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public int getMaxWait() {
		return maxWait;
	}

	public static final class Builder {

		private String poolName;
		private int dbName;
		private int maxActiveConnections;
		private int readTimeout;
		private int connectionTimeout;
		private int maxWait;

		private Builder() {
		}

		public Builder withPoolName(String poolName) {
			this.poolName = poolName;
			return this;
		}

		public Builder withDbName(int dbName) {
			this.dbName = dbName;
			return this;
		}

		public Builder withMaxActiveConnections(int maxActiveConnections) {
			this.maxActiveConnections = maxActiveConnections;
			return this;
		}

		public Builder withReadTimeout(int readTimeout) {
			this.readTimeout = readTimeout;
			return this;
		}

		public Builder withConnectionTimeout(int connectionTimeout) {
			this.connectionTimeout = connectionTimeout;
			return this;
		}

		public Builder withMaxWait(int maxWait) {
			this.maxWait = maxWait;
			return this;
		}

		public RedisStandaloneConfiguration build() {
			return new RedisStandaloneConfiguration(this);
		}
	}
}
