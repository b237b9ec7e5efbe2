/*
 * Jedis connection factory bound to one shard: each connection comes from
 * RedisConnectionPoolHandler for this factory's pool name and its fixed shard number.
 * RedisCacheHelper creates one factory per shard and pairs it with RealJedisResourceSupport, which
 * returns the connections to the pool.
 */
package com.zoho.zos.cache;

import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.stratus.redis.connection.RedisStandaloneConfiguration;
import com.zoho.stratus.redis.connection.jedis.JedisConnectionFactory;
import com.zoho.stratus.redis.connection.jedis.JedisResourceSupport;

import java.util.logging.Logger;

import redis.clients.jedis.Jedis;

public class ShardedJedisConnectionFactory extends JedisConnectionFactory {
    private static final Logger LOG = Logger.getLogger(ShardedJedisConnectionFactory.class.getName());

    /**
     * Set once in the constructor and used on every connection request to pick the shard.
     */
    private int shardNumber;

    public ShardedJedisConnectionFactory(RedisStandaloneConfiguration standaloneConfiguration, JedisResourceSupport resourceSupport, int shardId) {
        super(standaloneConfiguration, resourceSupport);
        this.shardNumber = shardId;
    }

    @Override
    protected Jedis getJedisConnection() throws Exception {
        // The pool name comes from the configuration passed to the superclass, which is the pool
        // that initCategoryPoolname registered.
        return RedisConnectionPoolHandler.getRedisConnection(this.configuration.getPoolName(), this.shardNumber);
    }
}
