/*
 * Hands each used Jedis connection back to RedisConnectionPoolHandler, ignoring the supplied pool
 * name.
 */
package com.zoho.zos.cache;

import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.stratus.redis.connection.jedis.JedisResourceSupport;

import redis.clients.jedis.Jedis;

public class RealJedisResourceSupport implements JedisResourceSupport {
    @Override
    public void nullSafeResourceReturn(Jedis resource, String poolName) {
        RedisConnectionPoolHandler.returnRedis(resource);
    }
}
