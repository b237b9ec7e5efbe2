package com.zoho.stratus.redis.cache;

import com.zoho.stratus.redis.connection.RedisConnectionFactory;

import java.time.Duration;
import java.util.List;

import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.resps.ScanResult;

/**
 * Stand-in for the storage platform's default Redis cache writer: GET, SET (PX for a ttl), DEL,
 * and SCAN MATCH + DEL for patterns, each on a connection of the factory.
 */
public class DefaultRedisCacheWriter implements RedisCacheWriter {

	private static final int SCAN_COUNT = 1000;

	private final RedisConnectionFactory connectionFactory;

	public DefaultRedisCacheWriter(RedisConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	@Override
	public byte[] get(String cacheName, byte[] key) {
		return connectionFactory.execute(jedis -> jedis.get(key));
	}

	@Override
	public void put(String cacheName, byte[] key, byte[] value, Duration ttl) {
		connectionFactory.execute(jedis -> ttl == null || ttl.isZero() || ttl.isNegative()
				? jedis.set(key, value)
				: jedis.set(key, value, SetParams.setParams().px(ttl.toMillis())));
	}

	@Override
	public void remove(String cacheName, byte[] key) {
		connectionFactory.execute(jedis -> jedis.del(key));
	}

	@Override
	public void removeAll(String cacheName, List<byte[]> keys) {
		if (!keys.isEmpty()) {
			connectionFactory.execute(jedis -> jedis.del(keys.toArray(new byte[0][])));
		}
	}

	@Override
	public void clean(String cacheName, byte[] pattern) {
		connectionFactory.execute(jedis -> {
			ScanParams params = new ScanParams().match(pattern).count(SCAN_COUNT);
			byte[] cursor = ScanParams.SCAN_POINTER_START_BINARY;
			long deleted = 0;
			ScanResult<byte[]> page;
			do {
				page = jedis.scan(cursor, params);
				List<byte[]> keys = page.getResult();
				if (!keys.isEmpty()) {
					deleted += jedis.del(keys.toArray(new byte[0][]));
				}
				cursor = page.getCursorAsBytes();
			} while (!page.isCompleteIteration());
			return deleted;
		});
	}
}
