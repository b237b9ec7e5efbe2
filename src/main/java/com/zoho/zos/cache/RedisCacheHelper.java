/*
 * Builds sharded Redis caches from per-cache-type configuration entries and evicts keys from such
 * caches in batches. initCache reads settings whose keys are the cache type's name plus a suffix,
 * and falls back to fixed defaults. createCache then registers a connection pool for the cluster
 * category, asks how many shards it has, and builds one cache manager per shard, each with a
 * writer created by reflection; the resulting nodes and shard names are wrapped in a RedisCluster.
 * The static evict methods fetch an already built cluster through ClusterFactory, group keys by
 * the node each one maps to, remove each group in one call and sleep after each group.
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

public final class RedisCacheHelper
{
	private static final Logger LOG = Logger.getLogger(RedisCacheHelper.class.getName());
	
	/**
	 * Key templates filled with the cache type's toString(); for a type printing as KEY_CACHE,
	 * DB_FORMAT yields the key "KEY_CACHE_db".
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
	 * Maps each cache type to the fully qualified class name that createNewCacheWriter loads; the
	 * four listed types and the fallback in initCache all name the same class.
	 */
	private static final Map<CacheType, String> CACHE_WRITER_IMPLEMENTATIONS = new HashMap<>();
	
	static
	{
		CACHE_WRITER_IMPLEMENTATIONS.put(CacheType.KEY_CACHE, "com.zoho.stratus.redis.cache.DefaultRedisCacheWriter");
		CACHE_WRITER_IMPLEMENTATIONS.put(CacheType.CONTAINER_CACHE, "com.zoho.stratus.redis.cache.DefaultRedisCacheWriter");
		CACHE_WRITER_IMPLEMENTATIONS.put(CacheType.ELEMENT_CACHE, "com.zoho.stratus.redis.cache.DefaultRedisCacheWriter");
		CACHE_WRITER_IMPLEMENTATIONS.put(CacheType.BUCKET_CACHE, "com.zoho.stratus.redis.cache.DefaultRedisCacheWriter");
	}
	
	private final ConfigurationService configurationService;
	/**
	 * Used only for the RedisCluster returned by initCache, separate from the key pair placed in
	 * each shard's cache configuration.
	 */
	private final RedisSerializer<String> keySerializer; 
	
	public RedisCacheHelper(ConfigurationService configurationService)
	{
		this.keySerializer = RedisSerializer.string();
		this.configurationService = configurationService;
	}
	
	/**
	 * Throws CacheInitializationException if the category key is missing or empty or any shard
	 * cannot be built; other settings never cause a failure here because they fall back to
	 * defaults.
	 */
	public RedisCluster initCache(CacheType cacheType, SerializationPair<String> cacheKeySerializer, SerializationPair<?> valueSerializer) throws CacheInitializationException
	{
		String typeName = cacheType.toString();
		
		String categoryName = configurationService.getConfig(String.format(CLUSTER_CATEGORY_FORMAT, typeName));
		if(Strings.isNullOrEmpty(categoryName)) {
			throw new CacheInitializationException(String.format("no cluster category name provided for [%s] cache:::", cacheType.toString()));
		}
		
		// Defaults are db 11, 100 connections, read timeout 10, wait timeout 20 and connection
		// timeout 20; a missing, unparseable, zero or negative setting takes its default.
		int db = getFromConfigOrDefault(String.format(DB_FORMAT, typeName), 11);
		int maxConnections = getFromConfigOrDefault(String.format(MAX_ACTIVE_CONNECTION_FORMAT, typeName), 100);
		int readTimeout = getFromConfigOrDefault(String.format(READ_TIMEOUT_FORMAT, typeName), 10);
		int waitTimeout = getFromConfigOrDefault(String.format(WAIT_TIMEOUT_FORMAT, typeName), 20);
		int connectionTimeout = getFromConfigOrDefault(String.format(CONNECTION_TIMEOUT_FORMAT, typeName), 20);
		
		String poolName = configurationService.getConfig(String.format(POOL_FORMAT, typeName));
		// isBlank, unlike the isNullOrEmpty check above, also replaces a whitespace-only pool name
		// with the type name.
		if(Strings.isBlank(poolName)) {
			poolName = typeName;
		}
		
		String cacheWriterImpl = CACHE_WRITER_IMPLEMENTATIONS.getOrDefault(cacheType, "com.zoho.stratus.redis.cache.DefaultRedisCacheWriter");
		
		// An unparseable TTL becomes Duration.ZERO rather than failing initialization.
		Duration cacheDuration = parseConfiguredTTL(configurationService.getConfig(String.format(TTL_FORMAT, cacheType.toString())));
		
		CategoryNodesInfo categoryNodesInfo = createCache(typeName, categoryName, poolName , db, maxConnections, readTimeout, waitTimeout, connectionTimeout, cacheDuration, cacheKeySerializer, valueSerializer, cacheWriterImpl);
		
		LOG.info(
				new StringBuilder()
				.append("cache category [").append(categoryName).append("] configured with: ")
				.append("pool name=").append(poolName)
				.append(", db=").append(db)
				.append(", max conn=").append(maxConnections)
				.append(", read timeout=").append(readTimeout).append("ms")
				.append(", wait timeout=").append(waitTimeout).append("ms")
				.append(", connection timeout=").append(connectionTimeout)
				.append(", cache duration=").append(cacheDuration).toString());
		
		// The cluster routes keys with this helper's own string serializer, which the evict
		// methods later reuse for the removal calls.
		return new RedisCluster(categoryNodesInfo.nodes, 2, categoryName, categoryNodesInfo.shardNames, keySerializer);
	}
	
	@SuppressWarnings("unchecked")
	private CategoryNodesInfo createCache(String cacheName, String clusterCategoryName, String poolName, int db, int maxConnections, int readTimeout, 
			int waitTimeout, int connectionTimeout, Duration cacheDuration, SerializationPair<String> keySerializer, SerializationPair<?> valueSerializer, String cacheWriterImplQualifiedName) throws CacheInitializationException {
		// The unchecked cast lets a value serializer of any element type fill the Object-typed
		// slot of the configuration.
		RedisCacheConfiguration cacheConfiguration = new RedisCacheConfiguration(cacheDuration, false, CacheKeyPrefix.simple(), false, keySerializer, (SerializationPair<Object>) valueSerializer);
		
		Map<String, RedisCacheConfiguration> cacheConfigurationMap = new HashMap<>();
		// The single entry is keyed by the type name, the same name each RedisClusterNode is
		// created with below.
		cacheConfigurationMap.put(cacheName, cacheConfiguration);
		
		RedisStandaloneConfiguration redisConfig = RedisStandaloneConfiguration.newBuilder()
				.withPoolName(poolName)
				.withDbName(db)
				.withMaxActiveConnections(maxConnections)
				.withReadTimeout(readTimeout)
				.withConnectionTimeout(connectionTimeout)
				.withMaxWait(waitTimeout)
				.build();

		// Replaced by getMaxShard on success; any exception from pool registration or the shard
		// lookup is wrapped, so the initial 1 is never used to build nodes.
		int numberOfShards = 1;
		try {
			RedisConnectionPoolHandler.initCategoryPoolname(redisConfig.getPoolName(), clusterCategoryName, new RedisPoolConfig(redisConfig.getDbName(), redisConfig.getMaxActiveConnections(), redisConfig.getReadTimeout(), redisConfig.getConnectionTimeout(), redisConfig.getMaxWait()));
			numberOfShards = RedisConnectionPoolHandler.getMaxShard(clusterCategoryName);
		} catch (Exception e) {
			throw new CacheInitializationException("unable to initialize RedisConnectionPoolHandler", e);
		}

		List<String> shardNames = new ArrayList<>();
		Set<RedisNode> redisNodes = new HashSet<>();

		// one cache node per shard of the category, named "<category>-<shard index>"
		for (int i = numberOfShards; i > 0; i--) {
			// Shards are numbered downward from the count; with 3 shards for category "c" the
			// names are added as "c-3", "c-2", "c-1", and each index also selects the shard in the
			// connection factory. A count of zero or less builds no nodes.
			String shardName = clusterCategoryName+"-"+i;
			shardNames.add(shardName);

			RedisConnectionFactory connectionFactory = new ShardedJedisConnectionFactory(redisConfig, new RealJedisResourceSupport(), i);

			RedisCacheWriter cacheWriter = createNewCacheWriter(cacheWriterImplQualifiedName, connectionFactory);

			RedisCacheManager redisCacheManager = new RedisCacheManager(cacheWriter, cacheConfiguration, cacheConfigurationMap);
			// Caches are initialized before the node is added, so every node in the set holds a
			// ready manager.
			redisCacheManager.initializeCaches();

			redisNodes.add(new RedisClusterNode(shardName, cacheName, redisCacheManager));
		}

		CategoryNodesInfo currentCategory = new CategoryNodesInfo();
		currentCategory.nodes = redisNodes;
		currentCategory.shardNames = shardNames;
		
		return currentCategory;
	}
	
	private RedisCacheWriter createNewCacheWriter(String qualifiedName, RedisConnectionFactory connectionFactory) throws CacheInitializationException {
		try
		{
			Class<?> cl = Class.forName(qualifiedName);
			// getConstructor finds only a public constructor taking exactly a
			// RedisConnectionFactory; a missing class and other reflection failures produce
			// different messages but the same exception type.
			Constructor<?> constructor = cl.getConstructor(RedisConnectionFactory.class);
			return (RedisCacheWriter) constructor.newInstance(connectionFactory);
		} catch (ClassNotFoundException e) {
			throw new CacheInitializationException(String.format("unable to locate class with name %s", qualifiedName), e);
		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
			throw new CacheInitializationException(String.format("unable to instantiate %s", qualifiedName), e);
		}
	}
	
	private int getFromConfigOrDefault(String configKey, int defaultValue) {
		// Starting at zero means a parse failure falls through to the default branch below; for
		// example "abc" logs a warning and returns the default, while "-5" returns the default
		// silently.
		int valueToUse = 0;
		try
		{
			valueToUse = configurationService.getNumber(configKey, Integer.class);
		} catch(IllegalArgumentException e){
			LOG.warning(String.format("unable to parse %s value from properties:::default value of %d would be used instead", configKey, defaultValue));
		}
		if(valueToUse <= 0) {
			return defaultValue;
		}
		
		return valueToUse;
	}
	
	private Duration parseConfiguredTTL(String configuredTtl)
	{
		try
		{
			// Any IllegalArgumentException from the parser is logged and turned into a zero
			// duration.
			return Durations.parse(configuredTtl);
		} catch (IllegalArgumentException e){
			LOG.log(Level.WARNING, "invalid ttl configured", e);
			return Duration.ZERO;
		}
	}

	/**
	 * Plain holder so createCache can return the node set and the ordered shard names together.
	 */
	static class CategoryNodesInfo {
		Set<RedisNode> nodes;
		List<String> shardNames;
	}
	
	/**
	 * Keys are built as "<bucket>-<object>", so bucket "b" with objects "x" and "y" removes "b-x"
	 * and "b-y", each routed to its own node. Returns true whenever no exception is thrown; an
	 * empty list performs no removals and no pauses.
	 */
	public static boolean evict(String bucketName, List<String> objectNames, TimeUnit unit, long duration) throws Exception {
		Map<RedisNode, List<String>> nodes = new HashMap<RedisNode, List<String>>();
		RedisCluster redisCluster = ClusterFactory.getClusterBy(CacheType.KEY_CACHE);
		
		for(String objectKey : objectNames) {
			String lookupKey = bucketName+"-"+objectKey;
			RedisNode redisNode = redisCluster.getRedisNodeFor(lookupKey);
			
			// Grouping lets each node receive one removeAll call for all of its keys instead of
			// one call per key.
			if(nodes.containsKey(redisNode)) {
				nodes.get(redisNode).add(lookupKey);
			} else {
				List<String> keysList = new ArrayList<>();
				keysList.add(lookupKey);
				nodes.put(redisNode, keysList);
			}
		}
		
		if(nodes.size() > 0) {
			for(Map.Entry<RedisNode, List<String>> currentNode : nodes.entrySet()) {
				RedisNode redisNode = currentNode.getKey();
				
				// Keys are serialized with the cluster's key serializer and removed from the cache
				// named by the KEY_CACHE type name.
				List<byte[]> lookupKeys = currentNode.getValue().stream().map(k -> redisCluster.getKeySerializer().serialize(k)).collect(Collectors.toList());
				
				((RedisCacheWriter) (redisNode.getCache()).getNativeCache()).removeAll(CacheType.KEY_CACHE.toString(), lookupKeys);
	
				// The pause follows every node's removal, including the last, so total sleep
				// equals the node count times the duration.
				pause(unit, duration);
			}
		}

		return true;
	}
	
	/**
	 * Same grouping and pausing as evict, but the given keys are routed and removed unchanged,
	 * without a bucket prefix, against the element cache.
	 */
	public static boolean evictElementCache(List<String> cacheKeys, TimeUnit unit, long duration) {
		Map<RedisNode, List<String>> nodes = new HashMap<RedisNode, List<String>>();
		RedisCluster redisCluster = ClusterFactory.getClusterBy(CacheType.ELEMENT_CACHE);
		
		for(String lookupKey : cacheKeys) {
			RedisNode redisNode = redisCluster.getRedisNodeFor(lookupKey);
			
			if(nodes.containsKey(redisNode)) {
				nodes.get(redisNode).add(lookupKey);
			} else {
				List<String> keysList = new ArrayList<>();
				keysList.add(lookupKey);
				nodes.put(redisNode, keysList);
			}
		}
		
		if(nodes.size() > 0) {
			for(Map.Entry<RedisNode, List<String>> currentNode : nodes.entrySet()) {
				RedisNode redisNode = currentNode.getKey();
				
				List<byte[]> lookupKeys = currentNode.getValue().stream().map(k -> redisCluster.getKeySerializer().serialize(k)).collect(Collectors.toList());
				
				((RedisCacheWriter) (redisNode.getCache()).getNativeCache()).removeAll(CacheType.ELEMENT_CACHE.toString(), lookupKeys);
	
				pause(unit, duration);
			}
		}

		return true;
	}
	
	/**
	 * An interruption is logged and the eviction loop carries on with the next node.
	 */
	private static void pause(TimeUnit unit, long duration) {
		try {
			unit.sleep(duration);
		} catch (InterruptedException e) {
			LOG.log(Level.WARNING, "unable to pause between successive calls", e);
		}
	} 
}
