/*
 * Checks that setting up the bucket cache against a Redis address where nothing listens registers
 * no cluster and leaves the storage API working. The test starts the host, finds a free port, and
 * points the shard setting of category rds-down at it. It records the cluster now registered for
 * BUCKET_CACHE and runs initRedisCache with settings that enable only that cache. It then asserts
 * that the same cluster is still registered and that a bucket can be created and read.
 */
package com.zoho.zos.cache;

import com.zoho.stratus.redis.CacheType;
import com.zoho.stratus.redis.ClusterFactory;
import com.zoho.stratus.redis.sharding.RedisCluster;
import com.zoho.zos.TestHost;
import com.zoho.zos.commons.StratusApplication;
import com.zoho.zos.commons.service.impl.AppConfigurationService;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class RedisUnreachableTest {

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	@Test
	void cacheSetUpOnAnUnreachableRedisRegistersNothingAndTheProgramWorksOn() throws Exception {
		int port;
		// Binding port 0 gets a free port from the system, and closing the socket at once leaves
		// nothing listening there, so any connection to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The category in this key must match bucket_cache_cluster_category below, or setup would
		// not read this shard list.
		System.setProperty("redis.category.rds-down.shards", "127.0.0.1:" + port);
		Properties settings = new Properties();
		settings.setProperty("enable_redis", "true");
		settings.setProperty("cache_types", "BUCKET_CACHE");
		settings.setProperty("bucket_cache_cluster_category", "rds-down");
		settings.setProperty("bucket_cache_pool_name", "rds-down");
		RedisCluster before = ClusterFactory.getClusterBy(CacheType.BUCKET_CACHE);

		// The instance initializer lets initRedisCache be called from inside a StratusApplication
		// subclass.
		new StratusApplication() {
			{
				initRedisCache(new AppConfigurationService("", settings));
			}
		};

		// assertSame requires that the failed setup did not replace or remove the cluster
		// registered before it.
		assertSame(before, ClusterFactory.getClusterBy(CacheType.BUCKET_CACHE));
		StratusClientAPI.createBucket(new JSONObject().put("bucketName", "rds-down"));
		assertEquals("rds-down", StratusClientAPI.headBucket("rds-down").getName());
	}
}
