package com.zoho.stratus.redis.connection.jedis;

import com.zoho.stratus.redis.connection.RedisConnectionFactory;
import com.zoho.stratus.redis.connection.RedisStandaloneConfiguration;

import java.util.function.Function;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the storage platform's Jedis connection factory: each command runs on a connection
 * from {@link #getJedisConnection()} (supplied by the subclass), which is handed back through the
 * resource support afterwards. A failure to get a connection is rethrown unchecked.
 */
public abstract class JedisConnectionFactory implements RedisConnectionFactory {

	protected final RedisStandaloneConfiguration configuration;
	private final JedisResourceSupport resourceSupport;

	public JedisConnectionFactory(RedisStandaloneConfiguration configuration, JedisResourceSupport resourceSupport) {
		this.configuration = configuration;
		this.resourceSupport = resourceSupport;
	}

	protected abstract Jedis getJedisConnection() throws Exception;

	@Override
	public <R> R execute(Function<Jedis, R> command) {
		Jedis jedis = null;
		try {
			jedis = getJedisConnection();
			return command.apply(jedis);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("unable to get a Redis connection from pool " + configuration.getPoolName(), e);
		} finally {
			resourceSupport.nullSafeResourceReturn(jedis, configuration.getPoolName());
		}
	}
}
