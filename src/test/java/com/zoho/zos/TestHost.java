/*
 * Starts the shared host once and signs in on every call, so test classes can call start from
 * @BeforeAll in any order. System properties are set before HostLauncher.start so the launcher
 * sees the test database, directories and ports. redisCaches probes Redis and only then turns
 * caching on.
 */
package com.zoho.zos;

import host.HostLauncher;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One program per test run, started through the host launcher's own code path: an in-memory
 * database, a temporary file-system root under target/ and free loopback ports.
 */
public final class TestHost {

	private static HostLauncher host;

	private TestHost() {
	}

	/**
	 * Synchronized so that two test classes starting together cannot both see host as null and
	 * launch it twice.
	 */
	public static synchronized HostLauncher start() throws Exception {
		if (host == null) {
			System.setProperty("db.url", "jdbc:h2:mem:zostest");
			// createDirectories makes target/ first; the keystore directory created later relies
			// on it already existing.
			System.setProperty("dfs.root.dir", Files.createTempDirectory(Files.createDirectories(Path.of("target")), "test-dfs").toString());
			System.setProperty("storage.server.port", "0");
			System.setProperty("servlet.port", "0");
			System.setProperty("stratus.preview.enabled", "true");
			System.setProperty("previewengine.port", "0");
			System.setProperty("previewengine.keystore", Files.createTempDirectory(Path.of("target"), "test-previewengine").resolve("engine.p12").toString());
			redisCaches();
			host = HostLauncher.start();
		}
		HostLauncher.signIn();
		return host;
	}

	/**
	 * Caching on for every cache type in stratus.properties, on the Redis at redis.category.zos.shards
	 * (127.0.0.1:6390 unless set), each on its database from the host settings, all flushed. With no
	 * Redis there, caching stays off. Numeric cache settings only work as host settings.
	 */
	private static void redisCaches() {
		String shards = System.getProperty("redis.category.zos.shards", "127.0.0.1:6390");
		// Written back so the shard list is set as a property even when the default was used.
		System.setProperty("redis.category.zos.shards", shards);
		// Timeouts are set for all four cache types even when Redis turns out to be absent.
		for (String type : new String[] {"key", "bucket", "element", "container"}) {
			System.setProperty("stratus." + type + ".cache.read.timeout", "5000");
			System.setProperty("stratus." + type + ".cache.conn.timeout", "5000");
			System.setProperty("stratus." + type + ".cache.wait.timeout", "5000");
		}
		try (Jedis jedis = new Jedis(HostAndPort.from(shards))) {
			for (int db : new int[] {11, 12, 13, 14}) {
				jedis.select(db);
				jedis.flushDB();
			}
		} catch (JedisConnectionException e) {
			// no Redis: caches stay off
			return;
		}
		// Reached only when every flush succeeded, so caching is turned on only against a Redis
		// that answered.
		System.setProperty("stratus.enable.redis", "true");
	}
}
