/*
 * Turns per-cache-type configuration into sharded Redis clusters, and removes object keys from the
 * key cache. initCache reads the settings whose keys are built from a type name and applies
 * defaults to any that are missing. createCache then registers a connection pool for the cluster
 * category, asks the pool handler how many shards the category has, and builds one cache manager
 * per shard. Each manager uses a writer loaded by reflection over a ShardedJedisConnectionFactory
 * bound to that shard number. The resulting nodes and shard names become a RedisCluster. evict
 * looks up the KEY_CACHE cluster already registered in ClusterFactory, so it depends on
 * bootstrapping having run first.
 */
package com.zoho.zos.cache;

import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.cache.cg.RedisPoolConfig;
import com.zoho.stratus.redis.CacheType;
import com.zoho.stratus.redis.ClusterFactory;
import com.zoho.stratus.redis.cache.CacheKeyPrefix;
import com.zoho.stratus.redis.cache.RedisCacheConfiguration;
import com.zoho.stratus.redis.cache.RedisCacheManager;
import com.zoho.stratus.redis.cache.RedisCacheWriter;
import com.zoho.stratus.redis.connection.RedisConnectionFactory;
import com.zoho.stratus.redis.connection.RedisStandaloneConfiguration;
import com.zoho.stratus.redis.serializer.RedisSerializer;
import com.zoho.stratus.redis.serializer.SerializationPair;
import com.zoho.stratus.redis.sharding.RedisCluster;
import com.zoho.stratus.redis.sharding.RedisClusterNode;
import com.zoho.stratus.redis.sharding.RedisNode;
import com.zoho.stratus.util.Durations;
import com.zoho.stratus.util.Strings;
import com.zoho.zos.commons.service.ConfigurationService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public final class RedisCacheHelper {
    private static final Logger LOG = Logger.getLogger(RedisCacheHelper.class.getName());
    /**
     * For a type name T, the setting keys are T_cluster_category, T_pool_name, T_db, T_ttl,
     * T_max_active_conn, T_read_timeout, T_wait_timeout and T_conn_timeout.
     */
    private static final String CLUSTER_CATEGORY_FORMAT = "%s_cluster_category";
    private static final String POOL_FORMAT = "%s_pool_name";
    private static final String DB_FORMAT = "%s_db";
    private static final String TTL_FORMAT = "%s_ttl";
    private static final String MAX_ACTIVE_CONNECTION_FORMAT = "%s_max_active_conn";
    private static final String READ_TIMEOUT_FORMAT = "%s_read_timeout";
    private static final String WAIT_TIMEOUT_FORMAT = "%s_wait_timeout";
    private static final String CONNECTION_TIMEOUT_FORMAT = "%s_conn_timeout";

    /**
     * Maps each cache type to the fully qualified writer class name that createNewCacheWriter
     * loads. All four entries name the same class, and initCache uses that same name as the
     * default for any type not listed.
     */
    private static final Map<CacheType, String> CACHE_WRITER_IMPLEMENTATIONS;

    static {
        CACHE_WRITER_IMPLEMENTATIONS = new HashMap<>();
        CACHE_WRITER_IMPLEMENTATIONS.put(CacheType.KEY_CACHE, "com.zoho.stratus.redis.cache.DefaultRedisCacheWriter");
        CACHE_WRITER_IMPLEMENTATIONS.put(CacheType.CONTAINER_CACHE, "com.zoho.stratus.redis.cache.DefaultRedisCacheWriter");
        CACHE_WRITER_IMPLEMENTATIONS.put(CacheType.ELEMENT_CACHE, "com.zoho.stratus.redis.cache.DefaultRedisCacheWriter");
        CACHE_WRITER_IMPLEMENTATIONS.put(CacheType.BUCKET_CACHE, "com.zoho.stratus.redis.cache.DefaultRedisCacheWriter");
    }

    private final ConfigurationService configurationService;

    /**
     * Passed to every RedisCluster this helper builds; evict later gets it back through
     * getKeySerializer to turn lookup keys into bytes.
     */
    private final RedisSerializer<String> keySerializer = RedisSerializer.string();

    public RedisCacheHelper(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    /**
     * Builds and returns a cluster but does not register it; registering it in ClusterFactory is
     * left to the caller.
     */
    public RedisCluster initCache(CacheType cacheType, boolean isSubtype, CacheType parentType,
                                  SerializationPair<String> cacheKeySerializer,
                                  SerializationPair<?> valueSerializer) throws CacheInitializationException {
        // For a subtype, every setting except the TTL is read under the parent's name, so
        // parentType must be non-null whenever isSubtype is true.
        String typeName = isSubtype ? parentType.toString():cacheType.toString();
        String categoryName = configurationService.getConfig(String.format(CLUSTER_CATEGORY_FORMAT, typeName));
        // A cluster category is the only setting with no default, and the exception names the
        // requested type, not the parent.
        if (Strings.isNullOrEmpty(categoryName)) {
            throw new CacheInitializationException(String.format("no cluster category name provided for [%s] cache:::", cacheType.toString()));
        }
        // Defaults are db 11, 100 connections, read timeout 10, wait timeout 20 and connection
        // timeout 20. A zero or negative setting also falls back to its default.
        int db = this.getFromConfigOrDefault(String.format(DB_FORMAT, typeName), 11);
        int maxConnections = this.getFromConfigOrDefault(String.format(MAX_ACTIVE_CONNECTION_FORMAT, typeName), 100);
        int readTimeout = this.getFromConfigOrDefault(String.format(READ_TIMEOUT_FORMAT, typeName), 10);
        int waitTimeout = this.getFromConfigOrDefault(String.format(WAIT_TIMEOUT_FORMAT, typeName), 20);
        int connectionTimeout = this.getFromConfigOrDefault(String.format(CONNECTION_TIMEOUT_FORMAT, typeName), 20);
        String poolName = configurationService.getConfig(String.format(POOL_FORMAT, typeName));
        // A blank pool name falls back to the type name, so a key cache with no pool setting uses
        // a pool named after KEY_CACHE.
        if (Strings.isBlank(poolName)) {
            poolName = typeName;
        }
        String cacheWriterImpl = CACHE_WRITER_IMPLEMENTATIONS.getOrDefault(cacheType, "com.zoho.stratus.redis.cache.DefaultRedisCacheWriter");
        // The TTL is keyed by cacheType, not typeName, so element and container caches each read
        // their own TTL. An unparsable value becomes Duration.ZERO.
        Duration cacheDuration = this.parseConfiguredTTL(configurationService.getConfig(String.format(TTL_FORMAT, cacheType.toString())));
        // typeName becomes the cache name inside every node, so subtype nodes carry their parent's
        // name.
        CategoryNodesInfo categoryNodesInfo = createCache(typeName, categoryName, poolName, db, maxConnections, readTimeout, waitTimeout, connectionTimeout, cacheDuration, cacheKeySerializer, valueSerializer, cacheWriterImpl);
        LOG.info("cache category [" + categoryName + "] configured with: pool name=" + poolName + ", db=" + db + ", max conn=" + maxConnections + ", read timeout=" + readTimeout + "ms, wait timeout=" + waitTimeout + "ms, connection timeout=" + connectionTimeout + ", cache duration=" + cacheDuration);
        return new RedisCluster(categoryNodesInfo.nodes, 2, categoryName, categoryNodesInfo.shardNames, keySerializer);
    }

    /**
     * Creates one node per shard, each with its own connection factory, writer and cache manager,
     * and all of them sharing one cache configuration.
     */
    private CategoryNodesInfo createCache(String cacheName, String clusterCategoryName, String poolName, int db,
                                          int maxConnections, int readTimeout, int waitTimeout, int connectionTimeout,
                                          Duration cacheDuration,
                                          SerializationPair<String> keySerializer,
                                          SerializationPair<?> valueSerializer,
                                          String cacheWriterImplQualifiedName
    ) throws CacheInitializationException {
        // The same configuration serves as the manager's default and as the single named entry,
        // keyed by cacheName.
        RedisCacheConfiguration cacheConfiguration =
                new RedisCacheConfiguration(cacheDuration, false, CacheKeyPrefix.simple(), false, keySerializer, valueSerializer);
        Map<String, RedisCacheConfiguration> cacheConfigurationMap = new HashMap<>();
        cacheConfigurationMap.put(cacheName, cacheConfiguration);
        RedisStandaloneConfiguration redisConfig = RedisStandaloneConfiguration.newBuilder()
                .withPoolName(poolName)
                .withDbName(db)
                .withMaxActiveConnections(maxConnections)
                .withReadTimeout(readTimeout)
                .withConnectionTimeout(connectionTimeout)
                .withMaxWait(waitTimeout)
                .build();
        int numberOfShards = 1;
        try {
            // The pool is registered for the category first, and the shard count is then read for
            // that same category. Any failure in either call is wrapped as a
            // CacheInitializationException.
            RedisConnectionPoolHandler.initCategoryPoolname(redisConfig.getPoolName(), clusterCategoryName, new RedisPoolConfig(redisConfig.getDbName(), redisConfig.getMaxActiveConnections(), redisConfig.getReadTimeout(), redisConfig.getConnectionTimeout(), redisConfig.getMaxWait()));
            numberOfShards = RedisConnectionPoolHandler.getMaxShard(clusterCategoryName);
        } catch (Exception e) {
            throw new CacheInitializationException("unable to initialize RedisConnectionPoolHandler", e);
        }
        List<String> shardNames = new ArrayList<>();
        Set<RedisNode> redisNodes = new HashSet<>();
        // Shards are numbered from the count down to 1, so a count of 3 gives the names cat-3,
        // cat-2 and cat-1 in that order, with shard ids 3, 2 and 1. A count of 0 or less gives no
        // nodes.
        for (int i = numberOfShards; i > 0; i--) {
            String shardName = clusterCategoryName + "-" + i;
            shardNames.add(shardName);
            // Passing i ties this node's connections to shard i in the pool handler.
            RedisConnectionFactory connectionFactory = new ShardedJedisConnectionFactory(redisConfig, new RealJedisResourceSupport(), i);
            RedisCacheWriter cacheWriter = createNewCacheWriter(cacheWriterImplQualifiedName, connectionFactory);
            RedisCacheManager redisCacheManager = new RedisCacheManager(cacheWriter, cacheConfiguration, cacheConfigurationMap);
            // Managers are initialized here, before the node is added, so every node in the
            // returned set has already been set up.
            redisCacheManager.initializeCaches();
            redisNodes.add(new RedisClusterNode(shardName, cacheName, redisCacheManager));
        }
        CategoryNodesInfo currentCategory = new CategoryNodesInfo();
        currentCategory.nodes = redisNodes;
        currentCategory.shardNames = shardNames;
        return currentCategory;
    }

    /**
     * The named class must have a public constructor that takes a RedisConnectionFactory. Lookup,
     * constructor and instantiation failures are all rethrown as CacheInitializationException, and
     * a class that is not a RedisCacheWriter fails at the cast instead.
     */
    private RedisCacheWriter createNewCacheWriter(String qualifiedName, RedisConnectionFactory connectionFactory) throws CacheInitializationException {
        try {
            Class<?> cl = Class.forName(qualifiedName);
            Constructor<?> constructor = cl.getConstructor(RedisConnectionFactory.class);
            Object cacheWriter = constructor.newInstance(connectionFactory);
            return (RedisCacheWriter) cacheWriter;
        } catch (ClassNotFoundException e) {
            throw new CacheInitializationException(String.format("unable to locate class with name %s", qualifiedName), e);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new CacheInitializationException(String.format("unable to instantiate %s", qualifiedName), e);
        }
    }

    /**
     * A parse failure logs a warning and leaves valueToUse at 0, and the check below then returns
     * the default. So "abc", "0" and "-5" for a read timeout all give 10.
     */
    private int getFromConfigOrDefault(String configKey, int defaultValue) {
        int valueToUse = 0;
        try {
            valueToUse = this.configurationService.getNumber(configKey, Integer.class);
        } catch (IllegalArgumentException e) {
            LOG.warning(String.format("unable to parse %s value from properties:::default value of %d would be used instead", configKey, defaultValue));
        }
        if (valueToUse <= 0) {
            return defaultValue;
        }
        return valueToUse;
    }

    /**
     * Turns an unparsable TTL into Duration.ZERO with a warning, so a bad TTL never stops
     * initialization.
     */
    private Duration parseConfiguredTTL(String configuredTtl) {
        try {
            return Durations.parse(configuredTtl);
        } catch (IllegalArgumentException e) {
            LOG.log(Level.WARNING, "invalid ttl configured", e);
            return Duration.ZERO;
        }
    }

    /**
     * Carries createCache's two results back to initCache, which passes them to the RedisCluster
     * constructor.
     */
    static class CategoryNodesInfo {
        Set<RedisNode> nodes;
        List<String> shardNames;
    }

    /**
     * Groups keys by the node that owns them, then makes one removeAll call per node and pauses
     * after each call. The result is always true; failures arrive as exceptions.
     */
    public boolean evict(String bucketName, List<String> objectNames, TimeUnit unit, long duration) throws Exception {
        Map<RedisNode,List<String>> nodes=new HashMap<>();
        RedisCluster redisCluster=ClusterFactory.getClusterBy(CacheType.KEY_CACHE);
        for(String objectKey:objectNames){
            // Keys are formed as bucket-object, so bucket "b" with objects "x" and "y" looks up
            // "b-x" and "b-y".
            String lookupKey = bucketName + "-" + objectKey;
            RedisNode redisNode = redisCluster.getRedisNodeFor(lookupKey);
            if(nodes.containsKey(redisNode)){
                nodes.get(redisNode).add(lookupKey);
            } else {
                List<String> keysList = new ArrayList<>();
                keysList.add(lookupKey);
                nodes.put(redisNode, keysList);
            }
        }
        if(nodes.size()>0){
            for (Map.Entry<RedisNode, List<String>> currentNode : nodes.entrySet()) {
                RedisNode redisNode = currentNode.getKey();
                // Keys are serialized with the cluster's own key serializer so that their bytes
                // match the keys the cache stores.
                List<byte[]> lookupKeys = currentNode.getValue().stream().map(k -> redisCluster.getKeySerializer().serialize(k)).collect(Collectors.toList());
                ((RedisCacheWriter) redisNode.getCache().getNativeCache()).removeAll(CacheType.KEY_CACHE.toString(), lookupKeys);
                // The pause also follows the last node, so a call over n nodes waits n times.
                pause(unit, duration);
            }
        }
        return true;
    }

    /**
     * An interrupt during the sleep is only logged, so the caller carries on with the next node.
     */
    private static void pause(TimeUnit unit, long duration) {
        try {
            unit.sleep(duration);
        } catch (InterruptedException e) {
            LOG.log(Level.WARNING, "unable to pause between successive calls", e);
        }
    }
}
