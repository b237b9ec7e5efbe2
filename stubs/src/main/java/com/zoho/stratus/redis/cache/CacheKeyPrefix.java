package com.zoho.stratus.redis.cache;

/**
 * Stand-in for the storage platform's cache key prefix: the prefix put before a cache's keys when
 * prefixing is on.
 */
public interface CacheKeyPrefix {

	String compute(String cacheName);

	/** "&lt;cacheName&gt;::" */
	static CacheKeyPrefix simple() {
		return cacheName -> cacheName + "::";
	}
}
