package com.zoho.stratus.redis.cache;

import com.zoho.stratus.redis.serializer.SerializationPair;

import java.time.Duration;

/**
 * Stand-in for the storage platform's Redis cache settings: entry time-to-live (zero or negative
 * means no expiry), whether null values are kept (never here: the caller turns it off and RedisCache
 * stores no null), the key prefix and whether it is used, and how keys and values are turned into
 * bytes.
 */
public class RedisCacheConfiguration {

	private final Duration ttl;
	private final CacheKeyPrefix keyPrefix;
	private final boolean usePrefix;
	private final SerializationPair<String> keyPair;
	private final SerializationPair<?> valuePair;

	public RedisCacheConfiguration(Duration ttl, boolean cacheNullValues, CacheKeyPrefix keyPrefix, boolean usePrefix,
			SerializationPair<String> keyPair, SerializationPair<?> valuePair) {
		this.ttl = ttl;
		this.keyPrefix = keyPrefix;
		this.usePrefix = usePrefix;
		this.keyPair = keyPair;
		this.valuePair = valuePair;
	}

	Duration getTtl() {
		return ttl;
	}

	/** The stored key: the serialized key, after the prefix when prefixing is on. */
	byte[] storeKey(String cacheName, Object key) {
		String text = String.valueOf(key);
		return keyPair.write(usePrefix ? keyPrefix.compute(cacheName) + text : text);
	}

	SerializationPair<?> getValuePair() {
		return valuePair;
	}
}
