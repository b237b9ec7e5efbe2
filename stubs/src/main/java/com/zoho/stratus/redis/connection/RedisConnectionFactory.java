package com.zoho.stratus.redis.connection;

import java.util.function.Function;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the storage platform's Redis connection factory: runs a command on a connection
 * and gives the connection back afterwards.
 */
public interface RedisConnectionFactory {

	<R> R execute(Function<Jedis, R> command);
}
