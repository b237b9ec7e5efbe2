package com.zoho.cache.cg;

import com.zoho.conf.Configuration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Stand-in for the host's Redis pool registry, over Jedis pools. A cluster category lists its
 * shards in the setting {@code redis.category.<category>.shards} as comma-separated host:port
 * (default {@code localhost:6379}); shard n (1-based) is the n-th entry. Each pool name keeps one
 * {@link JedisPool} per shard, connected to the configured database.
 */
public final class RedisConnectionPoolHandler {

	private static final String SHARDS_KEY = "redis.category.%s.shards";

	private static final Map<String, JedisPool> POOLS = new ConcurrentHashMap<>();

	private RedisConnectionPoolHandler() {
	}

	/**
	 * Creates, unless already there, the pools of every shard of the category under poolName. A new
	 * pool is checked with a PING, so an unreachable shard fails here and no pool is kept for it.
	 */
	public static void initCategoryPoolname(String poolName, String clusterCategory, RedisPoolConfig config) {
		List<HostAndPort> shards = shardsOf(clusterCategory);
		for (int shard = 1; shard <= shards.size(); shard++) {
			HostAndPort hostAndPort = shards.get(shard - 1);
			POOLS.computeIfAbsent(poolKey(poolName, shard), k -> createPool(hostAndPort, config));
		}
	}

	public static int getMaxShard(String clusterCategory) {
		return shardsOf(clusterCategory).size();
	}

	/** Borrows a connection of the shard's pool; give it back with {@link #returnRedis}. */
	public static Jedis getRedisConnection(String poolName, int shardNumber) {
		JedisPool pool = POOLS.get(poolKey(poolName, shardNumber));
		if (pool == null) {
			throw new IllegalStateException("no Redis pool " + poolName + " for shard " + shardNumber);
		}
		return pool.getResource();
	}

	/** Returns a borrowed connection to its pool; null is ignored. */
	public static void returnRedis(Jedis jedis) {
		if (jedis != null) {
			jedis.close();
		}
	}

	private static String poolKey(String poolName, int shard) {
		return poolName + "#" + shard;
	}

	private static List<HostAndPort> shardsOf(String clusterCategory) {
		String setting = Configuration.getString(String.format(SHARDS_KEY, clusterCategory), "localhost:6379");
		List<HostAndPort> shards = new ArrayList<>();
		for (String entry : setting.split(",")) {
			if (!entry.isBlank()) {
				shards.add(HostAndPort.from(entry.trim()));
			}
		}
		return shards;
	}

	private static JedisPool createPool(HostAndPort hostAndPort, RedisPoolConfig config) {
		JedisPoolConfig poolConfig = new JedisPoolConfig();
		poolConfig.setMaxTotal(config.maxActiveConnections());
		poolConfig.setMaxIdle(config.maxActiveConnections());
		poolConfig.setMaxWait(Duration.ofMillis(config.maxWait()));
		DefaultJedisClientConfig clientConfig = DefaultJedisClientConfig.builder()
				.database(config.db())
				.connectionTimeoutMillis(config.connectionTimeout())
				.socketTimeoutMillis(config.readTimeout())
				.build();
		JedisPool pool = new JedisPool(poolConfig, hostAndPort, clientConfig);
		try (Jedis jedis = pool.getResource()) {
			jedis.ping();
		} catch (RuntimeException e) {
			pool.close();
			throw e;
		}
		return pool;
	}
}
