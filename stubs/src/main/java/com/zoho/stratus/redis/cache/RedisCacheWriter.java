package com.zoho.stratus.redis.cache;

import java.time.Duration;
import java.util.List;

/**
 * Stand-in for the storage platform's low-level Redis cache store, working on stored key bytes.
 * The cache name does not change which key is touched.
 */
public interface RedisCacheWriter {

	byte[] get(String cacheName, byte[] key);

	/** Stores the value; a ttl of null, zero or less means no expiry. */
	void put(String cacheName, byte[] key, byte[] value, Duration ttl);

	void remove(String cacheName, byte[] key);

	/** Deletes all the given keys at once. */
	void removeAll(String cacheName, List<byte[]> keys);

	/** Deletes every key matching the Redis glob pattern. */
	void clean(String cacheName, byte[] pattern);
}
