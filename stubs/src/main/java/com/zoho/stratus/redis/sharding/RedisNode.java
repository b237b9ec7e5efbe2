package com.zoho.stratus.redis.sharding;

import com.zoho.stratus.cache.Cache;

/**
 * Stand-in for the storage platform's Redis shard node: one shard of a cluster and its cache.
 */
public interface RedisNode {

	String getShardName();

	Cache getCache();
}
