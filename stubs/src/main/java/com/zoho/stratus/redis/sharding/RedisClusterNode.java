package com.zoho.stratus.redis.sharding;

import com.zoho.stratus.cache.Cache;
import com.zoho.stratus.redis.cache.RedisCacheManager;

/**
 * Stand-in for the storage platform's cluster node: the named cache of a cache manager that talks
 * to one shard. Nodes compare by identity.
 */
public class RedisClusterNode implements RedisNode {

	private final String shardName;
	private final String cacheName;
	private final RedisCacheManager cacheManager;

	public RedisClusterNode(String shardName, String cacheName, RedisCacheManager cacheManager) {
		this.shardName = shardName;
		this.cacheName = cacheName;
		this.cacheManager = cacheManager;
	}

	@Override
	public String getShardName() {
		return shardName;
	}

	@Override
	public Cache getCache() {
		return cacheManager.getCache(cacheName);
	}
}
