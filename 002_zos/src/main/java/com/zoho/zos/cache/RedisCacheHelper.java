/*
 * Builds sharded Redis caches from per-cache-type configuration and evicts object keys from the
 * key cache. initCache reads settings whose keys are the type name plus a suffix, falls back to
 * defaults, and passes them to createCache. createCache registers a connection pool for the
 * cluster category, reads that category's shard count, and builds one cache manager per shard;
 * each manager gets a writer class loaded by reflection. The shards are then wrapped in a
 * RedisCluster. evict finds the owning node for each key, removes each node's keys in one call and
 * pauses between nodes. Instances keep only the configuration service and a string key serializer.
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
     * Each format takes the cache type's toString value; for a type named T, the category key is
     * T_cluster_category and the database key is T_db.
     */
    private static final String CLUSTER_CATEGORY_FORMAT = "%s_cluster_category";
    private static final String POOL_FORMAT = "%s_pool_name";
    private static final String DB_FORMAT = "%s_db";
    private static final String TTL_FORMAT = "%s_ttl";
    private static final String MAX_ACTIVE_CONNECTION_FORMAT = "%s_max_active_conn";
    private static final String READ_TIMEOUT_FORMAT  = "%s_read_timeout";
    private static final String WAIT_TIMEOUT_FORMAT = "%s_wait_timeout";
    private static final String CONNECTION_TIMEOUT_FORMAT = "%s_conn_timeout";
    /**
     * Holds cache type to writer class name pairs, filled once when the class loads and read by
     * initCache. Types without an entry fall back to the same default class name, so all current
     * types get one writer class.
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
     * Handed to every RedisCluster built by initCache; evict asks the cluster for its serializer
     * instead of using this field.
     */
    private final RedisSerializer<String> keySerializer = RedisSerializer.string();

    public RedisCacheHelper(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    /**
     * Builds the shard nodes of the given cache type from its configuration and returns them as a cluster.
     *
     * @see #createCache(String, String, String, int, int, int, int, int, Duration, SerializationPair, SerializationPair, String)
     * @throws CacheInitializationException
     */
    public RedisCluster initCache(CacheType cacheType, SerializationPair<String> cacheKeySerializer, SerializationPair<?> valueSerializer)
            throws CacheInitializationException {
        String typeName = cacheType.toString();
        // The cluster category is the only required setting; a null or empty value stops
        // initialization for this type.
        String categoryName = configurationService.getConfig(String.format(CLUSTER_CATEGORY_FORMAT, typeName));
        if (Strings.isNullOrEmpty(categoryName)) {
            throw new CacheInitializationException(String.format("no cluster category name provided for [%s] cache:::", cacheType.toString()));
        }

        // A missing, unparsable, zero or negative value falls back to the default shown. For
        // example, T_db = 0 gives database 11.
        int db = getFromConfigOrDefault(String.format(DB_FORMAT, typeName), 11);
        int maxConnections = getFromConfigOrDefault(String.format(MAX_ACTIVE_CONNECTION_FORMAT, typeName), 100);
        int readTimeout = getFromConfigOrDefault(String.format(READ_TIMEOUT_FORMAT, typeName), 10);
        int waitTimeout = getFromConfigOrDefault(String.format(WAIT_TIMEOUT_FORMAT, typeName), 20);
        int connectionTimeout = getFromConfigOrDefault(String.format(CONNECTION_TIMEOUT_FORMAT, typeName), 20);
        String poolName = configurationService.getConfig(String.format(POOL_FORMAT, typeName));
        if (Strings.isBlank(poolName)) { // use type name as default pool name
            poolName = typeName;
        }

        // getOrDefault covers cache types that the static table does not list.
        String cacheWriterImpl = CACHE_WRITER_IMPLEMENTATIONS.getOrDefault(cacheType, "com.zoho.stratus.redis.cache.DefaultRedisCacheWriter");

        // A TTL that Durations.parse rejects becomes Duration.ZERO, so a bad value does not stop
        // startup.
        Duration cacheDuration = parseConfiguredTTL(configurationService.getConfig(String.format(TTL_FORMAT, cacheType.toString())));
        CategoryNodesInfo categoryNodesInfo = createCache(typeName, categoryName, poolName, db,
                maxConnections, readTimeout,
                waitTimeout, connectionTimeout,
                cacheDuration, cacheKeySerializer,
                valueSerializer, cacheWriterImpl);

        LOG.info("cache category [" + categoryName + "] configured with: pool name=" + poolName + ", db=" + db + ", max conn=" + maxConnections
                + ", read timeout=" + readTimeout + "ms, wait timeout=" + waitTimeout + "ms, connection timeout=" + connectionTimeout + ", cache duration="
                + cacheDuration);

        // Shard names keep their creation order, from the highest shard number down to 1.
        return new RedisCluster(categoryNodesInfo.nodes, 2, categoryName, categoryNodesInfo.shardNames, keySerializer);
    }

    private CategoryNodesInfo createCache(String cacheName, String clusterCategoryName, String poolName, int db, int maxConnections, int readTimeout,
                                          int waitTimeout, int connectionTimeout, Duration cacheDuration, SerializationPair<String> keySerializer,
                                          SerializationPair<?> valueSerializer, String cacheWriterImplQualifiedName) throws CacheInitializationException {
        // One configuration is shared by every shard's manager and is also the map's single entry
        // under the cache name. The raw cast fits the wildcard value serializer to the
        // constructor.
        RedisCacheConfiguration cacheConfiguration = new RedisCacheConfiguration(cacheDuration, false, CacheKeyPrefix.simple(), false, keySerializer, (SerializationPair) valueSerializer);
        Map<String, RedisCacheConfiguration> cacheConfigurationMap = new HashMap<>();
        cacheConfigurationMap.put(cacheName, cacheConfiguration);

        RedisStandaloneConfiguration redisConfig = RedisStandaloneConfiguration.newBuilder().withPoolName(poolName).withDbName(db)
                .withMaxActiveConnections(maxConnections).withReadTimeout(readTimeout)
                .withConnectionTimeout(connectionTimeout).withMaxWait(waitTimeout).build();

        // This starting value is always replaced by getMaxShard, or the method throws.
        int numberOfShards = 1;
        try {
            // The pool is registered under the category before the shard count is read for that
            // category. Any failure in either call is wrapped in CacheInitializationException.
            RedisConnectionPoolHandler.initCategoryPoolname(redisConfig.getPoolName(), clusterCategoryName,
                    new RedisPoolConfig(redisConfig.getDbName(), redisConfig.getMaxActiveConnections(), redisConfig.getReadTimeout(),
                            redisConfig.getConnectionTimeout(), redisConfig.getMaxWait()));
            numberOfShards = RedisConnectionPoolHandler.getMaxShard(clusterCategoryName);
        } catch (Exception e) {
            throw new CacheInitializationException("unable to initialize RedisConnectionPoolHandler", e);
        }

        List<String> shardNames = new ArrayList<>();
        // The nodes are kept in a HashSet, so their order is lost; only shardNames keeps the
        // creation order.
        Set<RedisNode> redisNodes = new HashSet<>();

        // Shards are counted down. For category "c" with 3 shards this builds c-3, c-2, c-1,
        // passing 3, 2, 1 as the shard index. A shard count of zero or less builds no nodes.
        for (int i = numberOfShards; i > 0; i--) {
            String shardName = clusterCategoryName + "-" + i;
            shardNames.add(shardName);

            // Each shard gets its own connection factory, writer and manager. The manager's caches
            // are initialized before its node joins the set.
            RedisConnectionFactory connectionFactory = new ShardedJedisConnectionFactory(redisConfig, new RealJedisResourceSupport(), i);
            RedisCacheWriter cacheWriter = createNewCacheWriter(cacheWriterImplQualifiedName, connectionFactory);
            RedisCacheManager redisCacheManager = new RedisCacheManager(cacheWriter, cacheConfiguration, cacheConfigurationMap);
            redisCacheManager.initializeCaches();

            redisNodes.add(new RedisClusterNode(shardName, cacheName, redisCacheManager));
        }

        CategoryNodesInfo currentCategory = new CategoryNodesInfo();
        currentCategory.nodes = redisNodes;
        currentCategory.shardNames = shardNames;

        return currentCategory;
    }

    /**
     * The named class needs a public constructor that takes a RedisConnectionFactory. A missing
     * class and a failed construction give different messages. A class that is not a
     * RedisCacheWriter fails at the cast, not in these catch blocks.
     */
    private RedisCacheWriter createNewCacheWriter(String qualifiedName, RedisConnectionFactory connectionFactory) throws CacheInitializationException {
        try {
            Class<?> writerClass = Class.forName(qualifiedName);
            Constructor<?> constructor = writerClass.getConstructor(RedisConnectionFactory.class);
            Object cacheWriter = constructor.newInstance(connectionFactory);
            return (RedisCacheWriter) cacheWriter;
        }
        catch (ClassNotFoundException e) {
            throw new CacheInitializationException(String.format("unable to locate class with name %s", qualifiedName), e);
        }
        catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new CacheInitializationException(String.format("unable to instantiate %s", qualifiedName), e);
        }
    }

    /**
     * Only IllegalArgumentException from getNumber is caught. It is logged, and valueToUse stays
     * 0, which then selects the default.
     */
    private int getFromConfigOrDefault(String configKey, int defaultValue) {
        int valueToUse = 0;
        try {
            valueToUse = configurationService.getNumber(configKey, Integer.class);
        }
        catch (IllegalArgumentException exp) {
            LOG.warning(String.format("unable to parse %s value from properties:::default value of %d would be used instead", configKey, defaultValue));
        }

        // Values of zero or less count as unset. For example, max_active_conn = -5 gives 100.
        if (valueToUse <= 0) {
            return defaultValue;
        }
        return valueToUse;
    }

    /**
     * Parse failures signalled by IllegalArgumentException are logged with their cause and give
     * Duration.ZERO instead of an exception.
     */
    private Duration parseConfiguredTTL(String configuredTtl) {
        try {
            return Durations.parse(configuredTtl);
        } catch(IllegalArgumentException exp) {
            LOG.log(Level.WARNING, "invalid ttl configured", exp);
            return Duration.ZERO;
        }
    }

    /**
     * Carries createCache's two results to initCache: the shard nodes and their names.
     */
    static class CategoryNodesInfo {

        Set<RedisNode> nodes;

        List<String> shardNames;
    }

    /**
     * Evicts object keys from the cluster that ClusterFactory holds for KEY_CACHE, so that cluster
     * must already be registered. Keys are built as bucket-object; for example, bucket "b" and
     * object "x" give "b-x". Keys are grouped by owning node, each group is removed in one
     * removeAll call, and the method pauses after every node, the last one included. An empty list
     * removes nothing and does not pause. The method returns true unless a call throws.
     */
    public boolean evict(String bucketName, List<String> objectNames,
            TimeUnit unit, long duration) throws Exception {
        Map<RedisNode, List<String>> nodes = new HashMap<RedisNode, List<String>>();
        RedisCluster redisCluster = ClusterFactory.getClusterBy(CacheType.KEY_CACHE);
        for (String objectKey : objectNames) {
            String lookupKey = bucketName+"-"+objectKey;

            RedisNode redisNode = redisCluster.getRedisNodeFor(lookupKey);

            // Grouping by node means a node owning several keys is contacted once. For example,
            // three keys on two nodes lead to two removeAll calls and two pauses.
            if ( nodes.containsKey(redisNode) ) {
                nodes.get(redisNode).add(lookupKey);
            } else {
                List<String> keysList = new ArrayList<>();
                keysList.add(lookupKey);
                nodes.put(redisNode, keysList);
            }
        }

        if ( nodes.size() > 0 ) {
            for ( Map.Entry<RedisNode, List<String>> currentNode : nodes.entrySet() ) {
                RedisNode redisNode = currentNode.getKey();

                // Keys are serialized with the serializer held by the same cluster that chose
                // their node.
                List<byte[]> lookupKeys = currentNode.getValue().stream().map(
                        k -> redisCluster.getKeySerializer().serialize(k)) // serialize the keys before removal
                        .collect(Collectors.toList());

                ((RedisCacheWriter)redisNode.getCache().getNativeCache())
                    .removeAll(CacheType.KEY_CACHE.toString(), lookupKeys);

                // The pause spaces out the load on the nodes; with duration 0 the calls run back
                // to back.
                pause(unit, duration);
            }
        }

        return true;
    }

    /**
     * An interruption during the sleep is logged and swallowed, so eviction carries on with the
     * next node.
     */
    private static void pause(TimeUnit unit, long duration) {
        try {
            unit.sleep(duration);
        }
        catch (InterruptedException e) {
            LOG.log(Level.WARNING, "unable to pause between successive calls",e);
        }
    }
}
