package com.zoho.stratus.cache;

/**
 * Stand-in for the storage platform's cache contract: a named cache whose entries are read,
 * written and evicted by key; the native cache is the store behind it.
 */
public interface Cache {

	String getName();

	Object getNativeCache();

	/** @return null on a miss, otherwise the wrapped (possibly null) value */
	CachedValue get(Object key);

	void put(Object key, Object value);

	void evict(Object key);

	/** A cache hit. */
	interface CachedValue {

		Object get();
	}
}
