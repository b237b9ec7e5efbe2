package com.zoho.stratus.redis;

import com.zoho.stratus.redis.sharding.RedisCluster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the storage platform's registry of Redis clusters by cache type. An unregistered
 * type answers null (caching off for that type).
 */
public final class ClusterFactory {

	private static final Map<CacheType, RedisCluster> CLUSTERS = new ConcurrentHashMap<>();

	private ClusterFactory() {
	}

	public static void addClusterFor(CacheType cacheType, RedisCluster cluster) {
		CLUSTERS.put(cacheType, cluster);
	}

	public static RedisCluster getClusterBy(CacheType cacheType) {
		return CLUSTERS.get(cacheType);
	}
}
