package com.zoho.stratus.redis.connection.jedis;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the storage platform's hook that gives a borrowed Jedis connection back to its
 * pool (null-safe).
 */
public interface JedisResourceSupport {

	void nullSafeResourceReturn(Jedis resource, String poolName);
}
