package com.zoho.stratus.redis.cache;

import com.zoho.stratus.cache.Cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the storage platform's Redis cache manager: the named caches over one writer, each
 * with its own configuration, or the default one for a name not configured.
 */
public class RedisCacheManager {

	private final RedisCacheWriter writer;
	private final RedisCacheConfiguration defaultConfiguration;
	private final Map<String, RedisCacheConfiguration> initialConfigurations;
	private final Map<String, Cache> caches = new ConcurrentHashMap<>();

	public RedisCacheManager(RedisCacheWriter writer, RedisCacheConfiguration defaultConfiguration,
			Map<String, RedisCacheConfiguration> initialConfigurations) {
		this.writer = writer;
		this.defaultConfiguration = defaultConfiguration;
		this.initialConfigurations = Map.copyOf(initialConfigurations);
	}

	public void initializeCaches() {
		initialConfigurations.keySet().forEach(this::getCache);
	}

	public Cache getCache(String name) {
		return caches.computeIfAbsent(name,
				n -> new RedisCache(n, writer, initialConfigurations.getOrDefault(n, defaultConfiguration)));
	}
}
