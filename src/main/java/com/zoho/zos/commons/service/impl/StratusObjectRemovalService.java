/*
 * Deletes objects by id through the removal transaction wrapper, then evicts the object's entry
 * from the key cache. Eviction happens only when a KEY_CACHE cluster exists. The cache key is the
 * bucket name and the object key joined by "-".
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.stratus.redis.CacheType;
import com.zoho.stratus.redis.ClusterFactory;
import com.zoho.stratus.redis.sharding.RedisCluster;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.ObjectRemovalService;
import com.zoho.zos.commons.service.ObjectRemovalTxnWrapper;
import com.zoho.zos.sdk.application.ComponentRegistry;

public class StratusObjectRemovalService implements ObjectRemovalService {
  private final ObjectRemovalTxnWrapper objectRemovalTxnWrapper;

  private final RedisCluster cacheCluster;

  private final boolean useCache;

  public StratusObjectRemovalService() {
    this(ComponentRegistry.resolve(ObjectRemovalTxnWrapper.class));
  }

  public StratusObjectRemovalService(ObjectRemovalTxnWrapper objectRemovalTxnWrapper) {
    this.objectRemovalTxnWrapper = objectRemovalTxnWrapper;
    this.cacheCluster = ClusterFactory.getClusterBy(CacheType.KEY_CACHE);
    this.useCache = cacheCluster != null;
  }

  @Override
  public void remove(String bucketName, String key, long[] objectIds) throws StratusException {

    // The store delete runs before eviction, so if it throws, the cache entry stays.
    objectRemovalTxnWrapper.remove(objectIds);
    removeIfCached(createCacheKey(bucketName, key));
  }

  private void removeIfCached(String cacheKey) {
    if (useCache) {
      cacheCluster.getRedisNodeFor(cacheKey).getCache().evict(cacheKey);
    }
  }

  private String createCacheKey(String bucketName, String objectKey) {
    // For example, bucket "docs" and key "report.pdf" give "docs-report.pdf".
    return bucketName + "-" + objectKey;
  }
}
