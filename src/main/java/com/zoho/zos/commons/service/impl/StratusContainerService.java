/*
 * Serves container reads and writes, sending writes through a transaction wrapper and using an
 * optional sharded Redis container cache for lookups. Cache keys are "bucket/container", with
 * "/version" added when the owning bucket is versioned. Lookups return a (container, fromCache)
 * tuple from lookupInternal, and checkExpiryAndReturn then attaches the bucket, deletes containers
 * whose TTL has passed, and caches containers that came from the repository. Single-key cache
 * errors are logged and swallowed. Pattern eviction scans every shard and lets its errors reach
 * the caller. Metadata, listing and counting calls pass through to the repositories or the wrapper
 * without touching the cache.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.dfs.commons.collect.Tuple;
import com.zoho.dfs.commons.util.Strings;
import com.zoho.stratus.cache.Cache;
import com.zoho.stratus.redis.CacheType;
import com.zoho.stratus.redis.ClusterFactory;
import com.zoho.stratus.redis.cache.RedisCacheWriter;
import com.zoho.stratus.redis.sharding.RedisCluster;
import com.zoho.stratus.redis.sharding.RedisNode;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ContainerMetadataRepository;
import com.zoho.zos.commons.entity.container.ContainerRepository;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.exceptions.BeanLookupException;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.persistence.ContainerSequenceGeneratorBean;
import com.zoho.zos.commons.service.ContainerElementTxnWrapper;
import com.zoho.zos.commons.service.ContainerService;
import com.zoho.zos.commons.service.ContainerTxnWrapper;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class StratusContainerService implements ContainerService {
    private static final Logger LOG = Logger.getLogger(StratusContainerService.class.getName());

    private final ContainerTxnWrapper txnWrapper;

    private final RedisCluster containerCacheCluster;
    private final boolean useCache;

    protected final ContainerRepository containerRepository;
    protected final ContainerMetadataRepository metadataRepository;

    private static final String PREFIX_CONTAINER_VERSIONS_CACHE_KEY = "%s/%s/*";
    private static final String CONTAINER_CACHE_KEY_FORMAT = "%s/%s";
    /**
     * Only used to build the current time in isExpired; the epoch-second result does not depend on
     * the zone.
     */
    private static final ZoneId ZONE_ID = ZoneId.systemDefault();

    public StratusContainerService() {
        this(ComponentRegistry.resolve(ContainerTxnWrapper.class));
    }

    public StratusContainerService(ContainerTxnWrapper txnWrapper) {
        this.txnWrapper = txnWrapper;
        containerCacheCluster = ClusterFactory.getClusterBy(CacheType.CONTAINER_CACHE);
        // When no container cache cluster exists, every cache helper becomes a no-op and lookups
        // always go to the repository.
        useCache = containerCacheCluster != null;

        this.containerRepository = ComponentRegistry.resolve(ContainerRepository.class);
        this.metadataRepository = ComponentRegistry.resolve(ContainerMetadataRepository.class);
    }

    @Override
    public ZOSContainer addContainer(ZOSContainer container, JSONObject metadata) throws StratusException {
        container = txnWrapper.addContainer(container, metadata);
        // The key includes the version id only for versioned buckets, so in an unversioned bucket
        // a new container overwrites the previous cached entry for the same name.
        cacheOrDoNothing(getCacheKeyBasedOnVersioning(container, container.getVersionId()), container);
        return container;
    }

    @Override
    public void removeContainer(ZOSContainer container, boolean includeAll, long expiredAt) throws StratusException {
        txnWrapper.removeContainer(container, includeAll, expiredAt);
        if(includeAll) {
            evictCacheByPattern(getCacheKeyBasedOnVersioning(container, "*"));
        } else {
            removeCached(getCacheKeyBasedOnVersioning(container, container.getVersionId()));
        }
    }

    @Override
    public ZOSContainer lookupByNameAndVersion(String containerName, String containerVersion, ZOSBucket bucket)
            throws StratusException {
        String bucketName = bucket.getName();
        // The key is built from the requested version as given, without checking whether the
        // bucket is versioned.
        String cacheKey = createCacheKey(bucketName, containerName, containerVersion);
        Tuple<ZOSContainer, Boolean> containerTuple = lookupInternal(bucketName, containerName, containerVersion, cacheKey);
        // An empty tuple means neither the cache nor the repository had the container.
        if(containerTuple.isEmpty()) return null;
        return checkExpiryAndReturn(bucket, containerTuple);
    }

    @Override
    public ZOSContainer lookupByName(String containerName, ZOSBucket bucket) throws StratusException {
        String bucketName = bucket.getName();
        String cacheKey = createCacheKey(bucketName, containerName, null);
        Tuple<ZOSContainer, Boolean> containerTuple = lookupInternal(bucketName, containerName, null, cacheKey);
        if(containerTuple.isEmpty()) return null;
        return checkExpiryAndReturn(bucket, containerTuple);
    }

    /**
     * The Boolean in the result is TRUE for a cache hit and FALSE for a repository hit, so the
     * caller knows whether to evict or to populate the cache.
     */
    private Tuple<ZOSContainer, Boolean> lookupInternal(String bucketName, String containerName, String containerVersion, String cacheKey) throws StratusException {
        ZOSContainer container = lookupFromCache(cacheKey);
        if(container != null) {
            return Tuple.of(container, Boolean.TRUE);
        }
        try {
            // A null or empty version selects the lookup by name only; any other value selects the
            // lookup by name and version.
            container = Strings.hasLength(containerVersion) ?
                    containerRepository.lookupByNameAndVersion(containerName, containerVersion, bucketName) :
                    containerRepository.lookupByName(containerName, bucketName);
            return container == null ? Tuple.empty() : Tuple.of(container, Boolean.FALSE);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void updateContainer(ZOSContainer container) throws StratusException {
        txnWrapper.updateContainer(container);
        cacheOrDoNothing(getCacheKeyBasedOnVersioning(container, container.getVersionId()), container);
    }

    @Override
    public void renameContainer(ZOSContainer container, String renameTo) throws StratusException {
        try {
            containerRepository.renameContainer(container, renameTo);
            // Both the versioned keys and the unversioned key are built from the container's
            // bucket and container names, so cached entries for that name are dropped; this goes
            // straight to the repository, not through the wrapper.
            evictCacheByPattern(String.format(PREFIX_CONTAINER_VERSIONS_CACHE_KEY, container.getBucketName(), container.getContainerName()));
            evictContainerCache(String.format(CONTAINER_CACHE_KEY_FORMAT, container.getBucketName(), container.getContainerName()));
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public Long generateId() throws StratusException {
        try {
            // A failed bean lookup is wrapped in StratusException like the repository errors.
            ContainerSequenceGeneratorBean sequenceGenerator = BeanManager.getContainerSequenceGenerator();
            return sequenceGenerator.getNextSequenceID();
        } catch (BeanLookupException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public int getContainerVersionCount(ZOSContainer container) throws StratusException {
        try {
            return containerRepository.getContainerVersionCount(container);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public long getContainerLength(long containerId) throws StratusException {
        try {
            return containerRepository.getContainerLength(containerId);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public List<ZOSContainer> listAllVersions(String containerName, String bucketName, int offset, int limit, Integer versionType) throws StratusException {
        try {
            return containerRepository.listAllVersions(containerName, bucketName, offset, limit, versionType);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public List<ZOSContainer> listAllContainersInBucket(String bucketName, int offset, int limit) throws StratusException {
        try {
            return containerRepository.listAllContainersInBucket(bucketName, offset, limit);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public JSONObject getMetadataByContainerId(long containerId) throws StratusException {
        try {
            return metadataRepository.getAll(containerId);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void updateMetadata(long containerId, JSONObject metadata) throws StratusException {
        txnWrapper.updateMetadata(containerId, metadata);
    }

    @Override
    public void removeMetadata(long containerId) throws StratusException {
        txnWrapper.removeMetadata(containerId);
    }

    @Override
    public void removeMetadataForAllVersions(ZOSContainer container) throws StratusException {
        txnWrapper.removeMetadataForAllVersions(container);
    }

    @Override
    public void removeContainer(ZOSBucket bucket, long[] expiredContainerIds) throws StratusException {
        txnWrapper.removeContainer(bucket, expiredContainerIds);
    }

    /**
     * Unlike the single-key helpers, this has no try/catch, so Redis or cast failures reach the
     * caller.
     */
    @Override
    public void evictCacheByPattern(String pattern) {
        if(useCache) {
            // Every shard is cleaned, because keys matching a pattern can be spread over any node
            // rather than the one a single key hashes to.
            for (RedisNode node : containerCacheCluster.getRedisNodes()) {
                ((RedisCacheWriter)node.getCache().getNativeCache()).clean(node.getCache().getName(), pattern.getBytes());
            }
        }
    }

    @Override
    public void evictContainerCache(String cacheKey) {
        if(useCache) {
            // Throwables are caught here, a wider net than the Exception caught in
            // cacheOrDoNothing, so Errors raised by the cache call are also logged instead of
            // thrown.
            try {
                containerCacheCluster.getRedisNodeFor(cacheKey)
                        .getCache()
                        .evict(cacheKey);
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "error removing bucket data from redis", e);
            }
        }

    }

    protected ZOSContainer lookupFromCache(String lookupKey) {
        if(!useCache) {
            return null;
        }
        Cache.CachedValue cachedValue = null;
        try {
            cachedValue = containerCacheCluster.getRedisNodeFor(lookupKey)
                .getCache()
                .get(lookupKey);
        } catch (Throwable e) {
            LOG.log(Level.WARNING, "error retrieving container from redis", e);
        }
        // A failed read leaves cachedValue null, so it behaves like a miss and lookupInternal
        // falls back to the repository.
        return cachedValue != null ? (ZOSContainer) cachedValue.get() : null;
    }

    /**
     * Failures are logged and ignored; the container is still returned to callers, just not
     * cached.
     */
    protected void cacheOrDoNothing(String cacheKey, ZOSContainer container) {
        if(useCache) {
            try {
                containerCacheCluster.getRedisNodeFor(cacheKey)
                    .getCache()
                    .put(cacheKey, container);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "error inserting container data into redis", e);
            }
        }
    }

    protected void removeCached(String lookupKey) {
        if(useCache) {
            try {
                containerCacheCluster.getRedisNodeFor(lookupKey)
                        .getCache().evict(lookupKey);
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "error removing bucket data from redis", e);
            }
        }
    }

    /**
     * For example ("b", "c", "v1") gives "b/c/v1", while a null or empty version gives "b/c".
     */
    private String createCacheKey(String bucketName, String containerName, String version) {
        StringBuilder builder = new StringBuilder();
        builder.append(bucketName);
        builder.append('/');
        builder.append(containerName);
        if(version != null && version.length() > 0) {
            builder.append('/');
            builder.append(version);
        }
        return builder.toString();
    }

    /**
     * Reads the bucket attached to the container, so the container must carry its bucket or this
     * throws NullPointerException.
     */
    private String getCacheKeyBasedOnVersioning(ZOSContainer container, String version) {
        ZOSBucket bucket = container.getBucket();
        boolean isVersionedBucket = bucket.isVersioned();
        return createCacheKey(bucket.getName(), container.getContainerName(),
                isVersionedBucket ? version : null);
    }

    /**
     * Attaching the bucket first lets the later key building and removal call read versioning from
     * it, including for containers loaded from the cache.
     */
    private ZOSContainer checkExpiryAndReturn(ZOSBucket bucket, Tuple<ZOSContainer, Boolean> containerTuple) throws StratusException {
        ZOSContainer container = containerTuple.getFirst();
        boolean isFromCache = containerTuple.getSecond();

        container.setBucket(bucket);
        if(isExpired(container.getTtl())) {
            // Only a cache hit needs eviction; a container loaded from the repository was never
            // cached by this lookup.
            if(isFromCache) {
                removeCached(getCacheKeyBasedOnVersioning(container, container.getVersionId()));
            }
            ContainerElementTxnWrapper txnWrapper = ComponentRegistry.resolve(ContainerElementTxnWrapper.class);
            // All versions are removed when the bucket is unversioned or this is the only version;
            // otherwise only this version goes. The count query is skipped for unversioned
            // buckets.
            boolean removeAllVersions = !bucket.isVersioned()
                    || getContainerVersionCount(container) == 1;
            txnWrapper.removeContainer(container, removeAllVersions, System.currentTimeMillis());
            // Callers see an expired container as absent, the same as a miss.
            return null;
        }
        // Containers read from the repository are cached only after passing the expiry check, so
        // expired ones are never written back.
        if(!isFromCache) {
            cacheOrDoNothing(getCacheKeyBasedOnVersioning(container, container.getVersionId()), container);
        }
        return container;
    }

    /**
     * The ttl is an absolute time in epoch seconds, not a duration.
     */
    private boolean isExpired(long ttl) {
        ZonedDateTime now = ZonedDateTime.ofInstant(Instant.now(), ZONE_ID);
        // A ttl of zero or below never expires; e.g. ttl 1000 with now at 2000 is expired, while
        // ttl 3000 is not.
        return ttl > 0 && ttl < now.toEpochSecond();
    }
}
