/*
 * Serves bucket reads and writes, sending writes through a transaction wrapper and using an
 * optional Redis bucket cache in front of the repository for lookups by name. The cache is used
 * only when a bucket cache cluster exists at construction time. Each cache entry is keyed by
 * bucket name on the shard chosen by getRedisNodeFor. Name lookups check the cache first, fall
 * back to the repository, and cache any bucket found. Mutations persist first, then either
 * overwrite the cached copy with the updated object or evict it. Cache errors are logged and
 * swallowed, so a cache outage degrades to repository reads, while repository
 * PersistenceExceptions are rethrown as StratusException.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.stratus.cache.Cache;
import com.zoho.stratus.redis.CacheType;
import com.zoho.stratus.redis.ClusterFactory;
import com.zoho.stratus.redis.sharding.RedisCluster;
import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.bucket.ZOSBucketPartition;
import com.zoho.zos.commons.entity.bucket.ZOSBucketSummary;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.BucketTxnWrapper;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.CommonsRepository;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.StratusClientTask;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StratusBucketService implements BucketService {
    private static final Logger LOG = Logger.getLogger(StratusBucketService.class.getName());

    /**
     * Resolved during field initialisation, before either constructor body runs; only isEmpty
     * consults it.
     */
    private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
    /**
     * Fixed once in the constructor; every cache helper checks it, so a null cluster turns all
     * caching into no-ops rather than NullPointerExceptions.
     */
    private final boolean useCache;

    private final RedisCluster bucketCacheCluster;
    private final BucketTxnWrapper txnWrapper;
    private final Map<String, String> bucketDataSpaceCache;

    protected final BucketRepository bucketRepository;
    protected final CommonsRepository commonsRepository;

    public StratusBucketService() {
        this(ComponentRegistry.resolve(BucketTxnWrapper.class));
    }

    /**
     * Repositories and the cache cluster come from the registry and factory, while the wrapper is
     * injectable so callers can supply their own transaction handling.
     */
    public StratusBucketService(BucketTxnWrapper txnWrapper) {
        this.bucketDataSpaceCache = new ConcurrentHashMap<>(32, 0.9f, 1);

        this.txnWrapper = txnWrapper;
        this.bucketRepository = ComponentRegistry.resolve(BucketRepository.class);
        this.commonsRepository = ComponentRegistry.resolve(CommonsRepository.class);
        this.bucketCacheCluster = ClusterFactory.getClusterBy(CacheType.BUCKET_CACHE);
        this.useCache = bucketCacheCluster != null;
    }

    @Override
    public boolean isEmpty(ZOSBucket bucket, boolean includeContainers) throws StratusException {
        try {
            // Containers are counted only when the caller asks for them and the container feature
            // is enabled; otherwise only objects are checked.
            includeContainers = includeContainers && configurationService.isContainerFeatureEnabled();
            if(includeContainers) {
                // The && short-circuits, so the container count query runs only when the object
                // count is already zero.
                return bucketRepository.findCountOfObjects(bucket, null) == 0 && bucketRepository.findCountOfContainers(bucket) == 0;
            } else {
                return bucketRepository.findCountOfObjects(bucket, null) == 0;
            }
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void deleteBucketInstantly(long bucketId) throws StratusException {
        try {
            // Goes straight to the repository without touching the cache, so a cached entry for
            // this bucket is left in place.
            bucketRepository.purgeAll(Collections.singletonList(bucketId));
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public ZOSBucket getFromDataspace(String bucketName, String dataspace) throws StratusException {
        // The cache is keyed by name alone, so a hit returns before the dataspace argument is
        // used.
        ZOSBucket bucket = findCachedOrNull(bucketName);
        if(bucket != null) {
            return bucket;
        }
        try {
            // A null result is returned as is and nothing is cached for it, so later misses query
            // the repository again.
            bucket = bucketRepository.findByDataspace(bucketName, dataspace);
            if(bucket != null) {
                cacheOrDoNothing(bucket);
            }
            return bucket;
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public ZOSBucket lookupByName(String bucketName) throws StratusException {
        ZOSBucket bucket = findCachedOrNull(bucketName);
        if (bucket != null) {
            return bucket;
        }
        // Reached on a cache miss and also whenever caching is disabled or the cache read failed.
        LOG.fine(String.format("Bucket <%s> not found in cache", bucketName));
        try {
            bucket = bucketRepository.find(bucketName);
            if(bucket != null) {
                cacheOrDoNothing(bucket);
            }
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
        return bucket;
    }

    @Override
    public ZOSBucket addLocally(ZOSBucket bucket) throws StratusException {
        // The wrapper's return value replaces the argument, so the object cached and returned is
        // the one the wrapper produced.
        bucket = txnWrapper.addLocally(bucket);
        cacheOrDoNothing(bucket);
        return bucket;
    }

    @Override
    public void remove(ZOSBucket bucket, StratusClientTask clientTask) throws StratusException {
        // Eviction runs only after the wrapper returns; if it throws, the cached entry stays.
        txnWrapper.remove(bucket, clientTask);
        removeIfCached(bucket.getName());
    }

    @Override
    public List<ZOSBucketSummary> findAllSummary() throws StratusException {
        try {
            return bucketRepository.findAllBucketSummaries();
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public List<ZOSBucket> findAll() throws StratusException {
        try {
            return bucketRepository.findAllBuckets();
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public List<ZOSBucket> findAllTrashed() throws StratusException {
        try {
            return bucketRepository.findTrashed();
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void enableVersioningFor(ZOSBucket bucket) throws StratusException {
        // The flag is set on the caller's object only after the persisted change succeeds, and
        // that object then overwrites the cached copy.
        txnWrapper.enableVersioningFor(bucket);
        bucket.setVersioned(true);
        cacheOrDoNothing(bucket);
    }

    @Override
    public void enableEncryptionFor(ZOSBucket bucket) throws StratusException {
        txnWrapper.enableEncryptionFor(bucket);
        bucket.setDefaultEncryptionEnabled(true);
        cacheOrDoNothing(bucket);
    }

    @Override
    public void updateBucketGrid(ZOSBucket bucket, String latestBlockId) throws StratusException {
        // Keeps the text before the first colon plus a colon, e.g. "g7:123:45" gives "g7:"; a
        // value with no colon, such as "g7", also gives "g7:".
        String newGridId = latestBlockId.split(":")[0] + ":";
        // When the grid is unchanged, no write, field update or cache refresh happens.
        if (!newGridId.equals(bucket.getGrid())) {
            LOG.info("Bucket grid changed :: Updating in bucket table");
            txnWrapper.updateBucketGrid(bucket, newGridId);
            bucket.setGrid(newGridId);
            cacheOrDoNothing(bucket);
        }
    }

    @Override
    public void reviseBucketPartitionList(ZOSBucket bucket) throws StratusException {
        txnWrapper.reviseBucketPartitionList(bucket);
        // Evicted rather than re-cached, so the next name lookup reloads the bucket from the
        // repository.
        removeIfCached(bucket.getName());
    }

    @Override
    public int findCountOfAllObjects(ZOSBucket bucket, String keyPrefix) throws StratusException {
        try {
            return bucketRepository.findCountOfObjects(bucket, keyPrefix);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public ZOSBucket lookupByNameInTrash(String bucketName) throws StratusException {
        try {
            return bucketRepository.findInTrash(bucketName);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void restoreBucket(ZOSBucket bucket) throws StratusException {
        try {
            bucketRepository.restoreBucket(bucket);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public long findSizeForAllContainers(ZOSBucket bucket) throws StratusException {
        try {
            return bucketRepository.findSizeForAllContainers(bucket);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public int findCountOfAllElements(ZOSBucket bucket) throws StratusException {
        try {
            return bucketRepository.findCountOfAllElements(bucket);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public int findCountOfAllContainers(ZOSBucket bucket) throws StratusException {
        try {
            return bucketRepository.findCountOfContainers(bucket);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public List<ZOSBucketPartition> findAllActiveBucketPartitions(ZOSBucket bucket) throws StratusException {
        try {
            return bucketRepository.findAllActiveBucketPartitions(bucket);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public List<ZOSBucketPartition> findAllBucketPartitions(ZOSBucket bucket) throws StratusException {
        try {
            return bucketRepository.findAllBucketPartitions(bucket);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void addBucketPartition(List<ZOSBucketPartition> partitionList) throws StratusException {
        txnWrapper.addBucketPartition(partitionList);
    }

    @Override
    public void updateBucketPartitionState(ZOSBucketPartition partition) throws StratusException {
        txnWrapper.updateBucketPartitionState(partition);
    }

    @Override
    public void disableDefaultEncryption(ZOSBucket bucket) throws StratusException {
        txnWrapper.disableEncryptionFor(bucket);
        bucket.setDefaultEncryptionEnabled(false);
        cacheOrDoNothing(bucket);
    }

    @Override
    public void evictBucketCache(String bucketName) {
        removeIfCached(bucketName);
    }

    /**
     * Stores the whole bucket object under its name on the shard chosen for that name; any
     * exception is logged at WARNING and not rethrown.
     */
    protected void cacheOrDoNothing(ZOSBucket bucket) {
        if(useCache) {
            try {
                (bucketCacheCluster.getRedisNodeFor(bucket.getName()))
                        .getCache().put(bucket.getName(), bucket);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "error inserting bucket data into redis", e);
            }
        }
    }

    /**
     * Returns null both on a cache miss and when the cache read throws, so callers cannot tell the
     * two apart and simply fall back to the repository.
     */
    protected ZOSBucket findCachedOrNull(String lookupKey) {
        Cache.CachedValue cachedValue = null;
        if(useCache) {
            try {
                cachedValue = (bucketCacheCluster.getRedisNodeFor(lookupKey))
                        .getCache().get(lookupKey);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "error retrieving bucket data from redis", e);
            }
        }
        // The stored value is cast to ZOSBucket, which holds because cacheOrDoNothing is the only
        // writer shown for this cache.
        return cachedValue != null ? (ZOSBucket) cachedValue.get() : null;
    }

    /**
     * Eviction errors are only logged, so a failed evict can leave a stale entry until it is
     * overwritten.
     */
    protected void removeIfCached(String lookupKey) {
        if(useCache) {
            try {
                (bucketCacheCluster.getRedisNodeFor(lookupKey))
                        .getCache()
                        .evict(lookupKey);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "error removing bucket data from redis", e);
            }
        }
    }
}
