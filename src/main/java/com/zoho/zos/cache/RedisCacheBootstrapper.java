/*
 * Reads the configured list of cache type names, picks a value serializer for each type, and has
 * RedisCacheHelper build a sharded cluster for it. Each cluster is registered in ClusterFactory
 * under its type. All types share one string key serializer. An empty list or an unknown name
 * stops the run with CacheInitializationException; types processed before the failure stay
 * registered.
 */
package com.zoho.zos.cache;

import com.zoho.stratus.redis.CacheType;
import com.zoho.stratus.redis.ClusterFactory;
import com.zoho.stratus.redis.serializer.RedisElementReader;
import com.zoho.stratus.redis.serializer.RedisElementWriter;
import com.zoho.stratus.redis.serializer.RedisSerializer;
import com.zoho.stratus.redis.serializer.SerializationPair;
import com.zoho.stratus.redis.sharding.RedisCluster;
import com.zoho.stratus.util.Strings;
import com.zoho.zos.cache.serializer.ZOSBucketProtoReader;
import com.zoho.zos.cache.serializer.ZOSBucketProtoWriter;
import com.zoho.zos.cache.serializer.ZOSContainerSerializer;
import com.zoho.zos.cache.serializer.ZOSElementSerializer;
import com.zoho.zos.cache.serializer.ZOSObjectProtoReader;
import com.zoho.zos.cache.serializer.ZOSObjectProtoWriter;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.service.ConfigurationService;

import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RedisCacheBootstrapper {

	private static final Logger LOG = Logger.getLogger(RedisCacheBootstrapper.class.getName());

	/**
	 * Initialize redis and all configured caches in it
	 * 
	 * @throws CacheInitializationException when config is missing
	 *           or erroneous
	 * 
	 */
	public static void initAllCaches(ConfigurationService configurationService)
			throws CacheInitializationException {
		String cacheTypeNames = configurationService.getCacheTypes();
		if (Strings.isNullOrEmpty(cacheTypeNames)) {
			throw new CacheInitializationException("enable_redis was set to true but no cache names has been configured");
		}
		// Trimming removes outer blanks and the regex removes spaces around commas. For example, "
		// KEY_CACHE , BUCKET_CACHE " yields KEY_CACHE and BUCKET_CACHE. An empty item, as in
		// "A,,B", reaches validation as an empty name.
		List<String> configuredCacheTypes = Stream.of(cacheTypeNames.trim().split("\\s*,\\s*"))
				.collect(Collectors.toList());

		LOG.info(configuredCacheTypes.size() + " number of caches configured");

		SerializationPair<String> cacheKeySerializer = SerializationPair.fromSerializer(RedisSerializer.string());
		RedisCacheHelper cacheHelper = new RedisCacheHelper(configurationService);
		for (String cacheTypeName : configuredCacheTypes) {
			CacheType cacheType = validateAndGetCacheType(cacheTypeName);
			// A type with no case below reaches initCache with a null value serializer.
			SerializationPair<?> valueSerializer = null;
			switch (cacheType) {
			// Key cache values are ZOSObject instances written and read in proto form; bucket
			// cache values are ZOSBucket instances handled the same way.
			case KEY_CACHE:
				RedisElementWriter<ZOSObject> objectRedisWriter = new ZOSObjectProtoWriter();
				RedisElementReader<ZOSObject> objectRedisReader = new ZOSObjectProtoReader();
				valueSerializer = SerializationPair.of(objectRedisReader, objectRedisWriter);
				break;
			case BUCKET_CACHE:
			    RedisElementWriter<ZOSBucket> elementWriter = new ZOSBucketProtoWriter();
                RedisElementReader<ZOSBucket> elementReader = new ZOSBucketProtoReader();
				valueSerializer = SerializationPair.of(elementReader, elementWriter);
				break;
			case DATASPACE_CACHE:
				// Dataspace values are plain strings, serialized with the same string serializer
				// as the keys.
				valueSerializer = SerializationPair.fromSerializer(RedisSerializer.string());
				break;
            // The element and container serializers each act as both reader and writer, so one
            // instance fills both sides of the pair.
            case ELEMENT_CACHE:
                ZOSElementSerializer elementSerializer = new ZOSElementSerializer();
                valueSerializer = SerializationPair.of(elementSerializer, elementSerializer);
                break;
            case CONTAINER_CACHE:
                ZOSContainerSerializer containerSerializer = new ZOSContainerSerializer();
                valueSerializer = SerializationPair.of(containerSerializer, containerSerializer);
                break;
			}
			// The cluster is registered right after it is built, so later lookups such as
			// ClusterFactory.getClusterBy in RedisCacheHelper.evict find it.
			RedisCluster redisCluster = cacheHelper.initCache(cacheType, cacheKeySerializer, valueSerializer);

			// tag the cluster for cache type
			ClusterFactory.addClusterFor(cacheType, redisCluster);
		}
	}

	/**
	 * This method will validate and return the cache type of a configured cache name
	 * 
	 * @param cacheName
	 * @throws CacheInitializationException when the name is not a valid cache type
	 */
	private static CacheType validateAndGetCacheType(String cacheName) throws CacheInitializationException {
		// An IllegalArgumentException from the lookup is rethrown as CacheInitializationException
		// that names the rejected entry.
		try {
			return CacheType.getCacheTypeBy(cacheName);
		} catch (IllegalArgumentException e) {
			throw new CacheInitializationException(String.format("invalid cache type [%s]", cacheName), e);
		}
	}
}
