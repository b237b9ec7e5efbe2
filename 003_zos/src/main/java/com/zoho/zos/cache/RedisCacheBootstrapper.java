/*
 * Reads a comma-separated list of cache type names from configuration and builds one Redis cluster
 * for each name, registering each cluster with ClusterFactory under its CacheType. All keys use a
 * string serializer, and the value serializer is chosen by cache type. A single RedisCacheHelper
 * builds every cluster. Configuring the key cache also builds an element cache and a container
 * cache, and these read their connection settings under the key cache's name. An unknown name or a
 * missing setting stops the loop with CacheInitializationException, and clusters registered before
 * that point are not removed.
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

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RedisCacheBootstrapper {
    private static final Logger LOG = Logger.getLogger(RedisCacheBootstrapper.class.getName());

    /**
     * Must run before any code looks clusters up in ClusterFactory, because this is where they are
     * added.
     */
    public static void initAllCaches(ConfigurationService configurationService) throws CacheInitializationException {
        String cacheTypeNames = configurationService.getCacheTypes();
        // A null or empty list is rejected outright, so no cluster is built.
        if (Strings.isNullOrEmpty(cacheTypeNames)) {
            throw new CacheInitializationException("enable_redis was set to true but no cache names has been configured");
        }
        // The split eats spaces around commas, so " KEY_CACHE , BUCKET_CACHE " gives [KEY_CACHE,
        // BUCKET_CACHE]. Trailing empty items are dropped by String.split, but an empty item in
        // the middle, as in "a,,b", reaches validation as "".
        List<String> configuredCacheTypes = Stream.of(cacheTypeNames.trim().split("\\s*,\\s*")).collect(Collectors.toList());
        LOG.info(configuredCacheTypes.size() + " number of caches configured");

        SerializationPair<String> cacheKeySerializer = SerializationPair.fromSerializer(RedisSerializer.string());
        RedisElementWriter<ZOSObject> objectRedisWriter;
        RedisElementReader<ZOSObject> objectRedisReader;
        RedisElementWriter<ZOSBucket> bucketRedisWriter;
        RedisElementReader<ZOSBucket> bucketRedisReader;

        // Both flags are reset at the top of every pass, so one type's serializer or
        // element-caching flag never carries over to the next type.
        SerializationPair<?> valueSerializer = null;
        boolean objectElementCaching;

        List<RedisCluster> configuredClusters = new ArrayList<>();
        RedisCacheHelper cacheHelper = new RedisCacheHelper(configurationService);
        for (String cacheTypeName : configuredCacheTypes) {
            CacheType cacheType = validateAndGetCacheType(cacheTypeName);
            valueSerializer = null;
            objectElementCaching = false;
            // Only these three types set a serializer; any other valid type reaches initCache with
            // a null value serializer.
            switch (cacheType) {
                case KEY_CACHE:
                    objectRedisWriter = new ZOSObjectProtoWriter();
                    objectRedisReader = new ZOSObjectProtoReader();
                    valueSerializer = SerializationPair.of(objectRedisReader, objectRedisWriter);
                    objectElementCaching = true;
                    break;
                case BUCKET_CACHE:
                    bucketRedisWriter = new ZOSBucketProtoWriter();
                    bucketRedisReader = new ZOSBucketProtoReader();
                    valueSerializer = SerializationPair.of(bucketRedisReader, bucketRedisWriter);
                    break;
                case DATASPACE_CACHE:
                    valueSerializer = SerializationPair.fromSerializer(RedisSerializer.string());
                    break;
            }

            // isSubtype is false here, so the helper reads settings under this type's own name.
            RedisCluster redisCluster = cacheHelper.initCache(cacheType,false,null, cacheKeySerializer, valueSerializer);
            ClusterFactory.addClusterFor(cacheType, redisCluster);

            // Runs only after the key cache cluster is registered, so the two extra clusters are
            // added in the same pass as the key cache.
            if(objectElementCaching) {
                ZOSElementSerializer elementSerializer=new ZOSElementSerializer();
                 // ELEMENT_CACHE is built as a subtype of KEY_CACHE, so it shares the key cache's
                 // category, pool and connection settings but reads its own TTL.
                 RedisCluster elementCluster = cacheHelper.initCache(CacheType.ELEMENT_CACHE,true, CacheType.KEY_CACHE, SerializationPair.fromSerializer(RedisSerializer.string()), SerializationPair.of(elementSerializer,elementSerializer));
                    ClusterFactory.addClusterFor(CacheType.ELEMENT_CACHE, elementCluster);

                    ZOSContainerSerializer containerSerializer = new ZOSContainerSerializer();
                    RedisCluster containerCluster = cacheHelper.initCache(CacheType.CONTAINER_CACHE,true, CacheType.KEY_CACHE, SerializationPair.fromSerializer(RedisSerializer.string()), SerializationPair.of(containerSerializer,containerSerializer));
                    ClusterFactory.addClusterFor(CacheType.CONTAINER_CACHE, containerCluster);
            }
        }
    }

    /**
     * Turns the IllegalArgumentException for an unknown name into the checked exception that
     * initAllCaches declares, and keeps the name in the message.
     */
    private static CacheType validateAndGetCacheType(String cacheName) throws CacheInitializationException {
        try {
           return CacheType.getCacheTypeBy(cacheName);
        } catch (IllegalArgumentException e) {
            throw new CacheInitializationException(String.format("invalid cache type [%s]", cacheName), e);
        }
    }

}
