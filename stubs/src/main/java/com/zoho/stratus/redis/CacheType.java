package com.zoho.stratus.redis;

/**
 * Stand-in for the storage platform's Redis cache types; a type's name forms its setting keys.
 */
public enum CacheType {
	KEY_CACHE, BUCKET_CACHE, ELEMENT_CACHE, CONTAINER_CACHE, DATASPACE_CACHE;

	/** @throws IllegalArgumentException for an unknown name */
	public static CacheType getCacheTypeBy(String name) {
		return valueOf(name);
	}
}
