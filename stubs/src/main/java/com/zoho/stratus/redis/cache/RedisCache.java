package com.zoho.stratus.redis.cache;

import com.zoho.stratus.cache.Cache;
import com.zoho.stratus.redis.serializer.SerializationPair;

/**
 * Part of the stand-in for the storage platform's Redis cache: one named cache over a
 * {@link RedisCacheWriter}, keys and values turned into bytes by its configuration. Null values
 * are not stored.
 */
final class RedisCache implements Cache {

	private final String name;
	private final RedisCacheWriter writer;
	private final RedisCacheConfiguration configuration;

	RedisCache(String name, RedisCacheWriter writer, RedisCacheConfiguration configuration) {
		this.name = name;
		this.writer = writer;
		this.configuration = configuration;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public RedisCacheWriter getNativeCache() {
		return writer;
	}

	@Override
	public CachedValue get(Object key) {
		byte[] stored = writer.get(name, configuration.storeKey(name, key));
		if (stored == null) {
			return null;
		}
		Object value = configuration.getValuePair().read(stored);
		return () -> value;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void put(Object key, Object value) {
		if (value == null) {
			return;
		}
		byte[] bytes = ((SerializationPair<Object>) configuration.getValuePair()).write(value);
		writer.put(name, configuration.storeKey(name, key), bytes, configuration.getTtl());
	}

	@Override
	public void evict(Object key) {
		writer.remove(name, configuration.storeKey(name, key));
	}
}
