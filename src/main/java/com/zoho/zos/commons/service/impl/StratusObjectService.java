/*
 * Implements ObjectService on top of database repositories, a transaction wrapper for writes, and
 * an optional sharded Redis cache of single objects. Reads check the cache first when no version
 * is asked for, then fall back to the repositories, and write live database hits back to the
 * cache. Writes go through the wrapper first and then add or evict cache entries. Each cache entry
 * is keyed by bucket name and object key joined by a hyphen, and bulk changes evict by a glob
 * pattern on every cache node. Objects whose ttl epoch has passed are left out of results and soft
 * deleted: right away for single lookups, and on a background executor for lists.
 */
package com.zoho.zos.commons.service.impl;

import com.google.common.collect.Lists;
import com.zoho.dfs.commons.collect.Tuple;
import com.zoho.dfs.commons.util.Strings;
import com.zoho.stratus.bridge.ObjectVersion;
import com.zoho.stratus.cache.Cache;
import com.zoho.stratus.redis.CacheType;
import com.zoho.stratus.redis.ClusterFactory;
import com.zoho.stratus.redis.cache.RedisCacheWriter;
import com.zoho.stratus.redis.sharding.RedisCluster;
import com.zoho.stratus.redis.sharding.RedisNode;
import com.zoho.stratus.util.Collections2;
import com.zoho.stratus.util.Temporals;
import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ListObjectsParams;
import com.zoho.zos.commons.entity.object.ObjectExistenceSummary;
import com.zoho.zos.commons.entity.object.ObjectInfo;
import com.zoho.zos.commons.entity.object.ObjectMetadataRepository;
import com.zoho.zos.commons.entity.object.ObjectRepository;
import com.zoho.zos.commons.entity.object.UserMetadataAction;
import com.zoho.zos.commons.entity.object.VersionSummary;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.entity.object.ZOSObjectKeyNameValidator;
import com.zoho.zos.commons.entity.object.ZOSObjectSummary;
import com.zoho.zos.commons.entity.object.task.TaskService;
import com.zoho.zos.commons.exceptions.BeanLookupException;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.persistence.SequenceGeneratorBean;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.commons.service.ObjectTxnWrapper;
import com.zoho.zos.commons.util.StratusExecutorService;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.CoreUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * No field changes after construction, so whether the cache is used is fixed when the instance is
 * built.
 */
public class StratusObjectService implements ObjectService {
    private static final Logger LOG = Logger.getLogger(StratusObjectService.class.getName());

    /**
     * Used only to build a ZonedDateTime before taking epoch seconds; an instant's epoch second is
     * the same in every zone, so the zone does not change any expiry result.
     */
    private static final ZoneId ZONE_ID = ZoneId.systemDefault();

    private final TaskService taskService;
    private final ObjectTxnWrapper txnWrapper;
    private final RedisCluster cacheCluster;
    /**
     * True when a key-cache cluster was found at construction. Every cache helper checks it, so
     * without a cluster all cache reads miss and all evictions do nothing.
     */
    private final boolean useCache;
    protected final ObjectRepository objectRepository;
    protected final BucketRepository bucketRepository;
    protected final ObjectMetadataRepository metadataRepository;


    private static final String OBJECTS_PREFIX_CACHE_KEY = "%s-%s*";

    /**
     * Resolves the transaction wrapper from the component registry and leaves everything else to
     * the other constructor.
     */
    public StratusObjectService() {
        this(ComponentRegistry.resolve(ObjectTxnWrapper.class));
    }

    /**
     * Looks up the key-cache cluster once; a null cluster turns caching off for the life of the
     * instance. The repositories and the task service come from the component registry, not from
     * the caller.
     */
    public StratusObjectService(ObjectTxnWrapper txnWrapper) {
        this.txnWrapper = txnWrapper;
        this.cacheCluster = ClusterFactory.getClusterBy(CacheType.KEY_CACHE);
        this.useCache = cacheCluster != null;
        this.objectRepository = ComponentRegistry.resolve(ObjectRepository.class);
        this.bucketRepository = ComponentRegistry.resolve(BucketRepository.class);
        this.metadataRepository = ComponentRegistry.resolve(ObjectMetadataRepository.class);
        this.taskService = ComponentRegistry.resolve(TaskService.class);
    }

    @Override
    public boolean isValidKeyName(String keyName) {
        return ZOSObjectKeyNameValidator.isValid(keyName);
    }

    /**
     * Add object to storage.
     *
     * @param object
     * @see com.zoho.zos.commons.entity.object.ZOSObject
     */
    @Override
    public void add(final ZOSObject object) throws StratusException {
        // The object is written through the wrapper before it is cached, so a failed write throws
        // and leaves the cache untouched; a failed cache put is only logged.
        txnWrapper.add(object);
        if(!object.isDisableCache()) {
            cacheOrDoNothing(createCacheKey(object.getBucket().getName(), object.getKey()), object);
        }
    }

    /**
     * Writes the whole list through the wrapper without filling the cache; these objects are
     * cached on their first unversioned find.
     */
    @Override
    public void add(List<ZOSObject> zosObject) throws StratusException {
        txnWrapper.add(zosObject);
    }

    /**
     * Create a metadata for given objectId.
     *
     * @param objectId
     * @throws StratusException
     */
    @Override
    public void addUserMetadata(final long objectId, final String metadata) throws StratusException {
        txnWrapper.addUserMetadata(objectId, metadata);
    }

    /**
     * Find if the key name exists in the bucket.
     *
     * @param bucketName
     * @param key
     * @return true if the key name exists in the bucket.
     */
    @Override
    public boolean checkObjectExists(String bucketName, String key) {
        // A cache hit answers true without checking the ttl, unlike exists, so an expired object
        // that is still cached counts as present here.
        String lookupKey = createCacheKey(bucketName, key);
        ZOSObject object = findCachedOrNull(lookupKey);
        if(object != null) {
            return true;
        }
        try {
            // A database error is logged and reported as false instead of thrown, so callers
            // cannot tell a failure from a missing key.
            return objectRepository._exists(bucketName, key);
        } catch (PersistenceException e) {
            LOG.log(Level.WARNING, "error looking up object status from secondary data source ", e);
            return false;
        }
    }

    /**
     * Find object by given key name.
     *
     * @param bucket
     * @param key
     * @return the given version of the key name, or the latest one if no version is given.
     */
    @Override
    public ZOSObject find(final ZOSBucket bucket, final String key, final String versionId) throws StratusException {
        // The same cache key goes to both helpers, so the read, any eviction and any fill all
        // touch one entry. The dataspace is null here; findInDataspace follows the same flow but
        // passes a dataspace to the repository.
        String cacheKey = createCacheKey(bucket.getName(), key);
        Tuple<ZOSObject, Boolean> objectTuple = findInternal(bucket, key, Strings.hasLength(versionId), versionId, cacheKey, null);
        return checkExpiryAndReturn(objectTuple, cacheKey);
    }

    /**
     * Like the other plain repository lookups below, this only turns PersistenceException into
     * StratusException; it neither touches the cache nor filters expired objects.
     */
    @Override
    public long[] findObjectIds(ZOSBucket bucket, String key, String versionId) throws StratusException {
        try {
            return objectRepository.findObjectIds(bucket, key, versionId);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public ZOSObject findByResourceId(String bucketGuid, String resourceId) throws StratusException {
        try {
            return objectRepository.findByResourceId(bucketGuid, resourceId);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public List<ZOSObject> findObjects(final ZOSBucket bucket, final List<ObjectInfo> keys) throws StratusException {
        try {
            return objectRepository.findObjects(bucket, keys);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public List<ZOSObject> findAllByPrefixesAndKeys(ZOSBucket bucket, int startIndex, int maxKeys, long lastEpoch, List<String> prefixes, List<String> currentLevelKeys) throws StratusException {
        try {
            return objectRepository.findAllByPrefixesAndKeys(bucket, startIndex, maxKeys, lastEpoch, prefixes, currentLevelKeys);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }


    /**
     * Find object by given key name in the given dataspace.
     *
     * @param bucket
     * @param key
     * @param dataspaceId
     * @return the given version of the key name, or the latest one if no version is given.
     * @throws com.zoho.zos.commons.exceptions.StratusException
     */
    @Override
    public ZOSObject findInDataspace(ZOSBucket bucket, String key, String versionId, String dataspaceId) throws StratusException {
        String cacheKey = createCacheKey(bucket.getName(), key);
        Tuple<ZOSObject, Boolean> objectTuple = findInternal(bucket, key, Strings.hasLength(versionId), versionId, cacheKey, dataspaceId);
        return checkExpiryAndReturn(objectTuple, cacheKey);
    }

    /**
     * The Boolean in the tuple is TRUE for a cache hit or a lookup by version, which is then not
     * cached, and FALSE for a database hit otherwise. An empty tuple means the object was not
     * found. The cache holds the latest object under the bucket and key alone, so it is read first
     * only when no version is asked for.
     */
    private Tuple<ZOSObject, Boolean> findInternal(ZOSBucket bucket, String key, boolean hasVersion, String versionId, String cacheKey, String dataspaceId) throws StratusException {
        ZOSObject object = hasVersion ? null : findCachedOrNull(cacheKey);
        if(object != null) {
            return Tuple.of(object, Boolean.TRUE);
        }
        try {
            // The dataspace id is forwarded as given and is null when called from find.
            object = objectRepository.find(bucket, key, hasVersion, versionId, dataspaceId);
            return object == null ? Tuple.empty() : Tuple.of(object, hasVersion);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    /**
     * Returns null both when nothing was found and when the object found has expired. An expired
     * object is evicted only if the tuple marks it TRUE (see findInternal), and it is always soft
     * deleted. Only a live database hit marked FALSE is written to the cache, so expired rows never
     * enter it.
     */
    private ZOSObject checkExpiryAndReturn(Tuple<ZOSObject, Boolean> objectTuple, String cacheKey) throws StratusException {
        if(objectTuple.isEmpty()) {
            return null;
        }
        ZOSObject object = objectTuple.getFirst();
        boolean isFromCache = objectTuple.getSecond();

        if(isExpired(object.getTtl())) {
            if(isFromCache) {
                removeIfCached(cacheKey);
            }
            // The soft delete runs for database hits too, so reading an expired object changes the
            // database even on a versioned lookup. A failure there propagates as StratusException,
            // and the caller gets an exception instead of null.
            softDelete(object.getBucket().getName(), object.getId());
            return null;
        }

        if(!isFromCache) {
            cacheOrDoNothing(cacheKey, object);
        }

        return object;
    }

    /**
     * Find all objects of the bucket matching the given prefix, leaving out expired ones.
     *
     * @param bucket bucket
     * @param prefix key prefix
     * @param startIndex starts from offset
     * @param numberOfKeys number of keys
     * @param beforeTimeStamp before timestamp
     * @param isAscendingSort sort order
     * @return the objects, or null if none were found
     * @throws com.zoho.zos.commons.exceptions.StratusException - StratusException
     */
    @Override
    public List<ZOSObject> findAllByBucket(final ZOSBucket bucket, final String prefix, final int startIndex, final int numberOfKeys, final long beforeTimeStamp, final boolean isAscendingSort) throws StratusException {
        try {
            List<ZOSObject> objects = objectRepository.findAll(bucket, prefix, startIndex, numberOfKeys, beforeTimeStamp, isAscendingSort);

            // Expiry is judged against one timestamp taken before the loop, so every object in the
            // list is compared with the same now. Example: with now at epoch second 5000, ttl 4999
            // is dropped, while ttl 5000 and ttl 0 are kept.
            ZonedDateTime now = ZonedDateTime.ofInstant(Instant.now(), ZONE_ID);
            long currentTimeSeconds = now.toEpochSecond();
            List<Long> expiredObjectIds = new ArrayList<Long>();
            if(objects == null) {
                return null;
            }

            // Expired entries are removed from the returned list in place through the iterator, so
            // the repository's list must be modifiable. Their cache entries are evicted right
            // away.
            for(Iterator<ZOSObject> objectIterator = objects.iterator(); objectIterator.hasNext(); ) {
                ZOSObject object = objectIterator.next();
                if(object.getTtl() > 0 && object.getTtl() < currentTimeSeconds) {
                    removeIfCached(createCacheKey(bucket.getName(), object.getKey()));
                    expiredObjectIds.add(object.getId());
                    objectIterator.remove();
                }
            }
            // Soft deletion is handed to the shared executor, so this call returns before it
            // finishes, and a failure there is only logged. The task looks up the ObjectService
            // bean for the bucket's dataspace instead of using this instance.
            if(expiredObjectIds.size() > 0) {
                // Logs the executor's shut-down flag before the task is submitted.
                LOG.info(String.valueOf(StratusExecutorService.getInstance().isShutDown()));
                StratusExecutorService.getInstance().execute(()->{
                    try {
                        LOG.info(String.format("Soft deleting %d objects", expiredObjectIds.size()));
                        ObjectService objectService = BeanManager.lookup("ObjectService", ObjectService.class, bucket.getDataspaceId());
                        objectService.deleteByPrimaryKeys(bucket, expiredObjectIds);
                    } catch (Exception e) {
                        LOG.log(Level.SEVERE,"Soft deleting expired objects failed", e);
                    }
                });
            }
            return objects;
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public List<ZOSObject> findAllByBucket(final ZOSBucket bucket, final ListObjectsParams listObjectsParams, int totalKeys) throws StratusException {
        try {
            return objectRepository.findAll(bucket, listObjectsParams, totalKeys);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public List<ZOSObjectSummary> findAllSummariesByBucket(ZOSBucket bucket, String prefix, int startIndex, int numberOfKeys, long beforeTimeStamp) throws StratusException {
        try {
            return objectRepository.findAllSummaries(bucket, prefix, startIndex, numberOfKeys, beforeTimeStamp);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public List<ZOSObjectSummary> findSummaryByObject(final ZOSObject object) throws StratusException {
        try {
            return objectRepository.listVersions(object);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    /**
     * Find if the key name exists in the bucket.
     *
     * @param bucketName
     * @param key
     * @return true if the key name exists in the bucket.
     */
    @Override
    public boolean exists(String bucketName, String key) throws StratusException {
        // Delegates to the versioned form without a version id, so it checks the latest object.
        return exists(bucketName, key, "");
    }

    @Override
    public boolean exists(String bucketName, String key, String versionId) throws StratusException {
        // Unlike find, a database hit is not written back to the cache here.
        String lookupKey = createCacheKey(bucketName, key);
        // The cached copy is the latest one, so it answers only when no version is asked for.
        ZOSObject object = Strings.hasLength(versionId) ? null : findCachedOrNull(lookupKey);
        if(object != null) {
            // An expired cached copy is evicted and soft deleted before the method answers false,
            // so the next lookup goes to the database.
            if(isExpired(object.getTtl())) {
                removeIfCached(lookupKey);
                softDelete(bucketName, object.getId());
                return false;
            }
            return true;
        }

        ObjectExistenceSummary result;
        try {
            // The versioned and unversioned checks are separate repository calls, and each returns
            // a summary that carries existence, ttl and id.
            if(Strings.hasLength(versionId)) {
                result = objectRepository.exists(bucketName, key, versionId);
            } else {
                result = objectRepository.exists(bucketName, key);
            }
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }

        if(!result.exists()) {
            return false;
        }

        // On this path only the row is soft deleted; no cache entry is evicted.
        if(isExpired(result.getTtl())) {
            softDelete(bucketName, result.getId());
            return false;
        }

        return true;
    }

    /**
     * Rename the key name to new name.
     *
     * @param bucket
     * @param key
     * @param newKeyName
     * @throws com.zoho.zos.commons.exceptions.StratusException
     */
    @Override
    public void rename(final ZOSBucket bucket, final String key, final String newKeyName) throws StratusException {
        // Only the old key's entry is evicted. The renamed object is cached under its new key on
        // its first unversioned find.
        txnWrapper.rename(bucket, key, newKeyName);
        String lookupKey = createCacheKey(bucket.getName(), key);
        removeIfCached(lookupKey);
    }

    @Override
    public void renameByPrefix(ZOSBucket bucket, String prefix, String newPrefix) throws StratusException {
        // The pattern is built from the old prefix, so every cached key under it is dropped; keys
        // under newPrefix are not evicted.
        txnWrapper.renameByPrefix(bucket, prefix, newPrefix);
        evictCacheByPattern(String.format(OBJECTS_PREFIX_CACHE_KEY, bucket.getName(), prefix));
    }

    /**
     * Find the metadata associated with the given id.
     *
     * @param objectId
     * @return
     * @throws com.zoho.zos.commons.exceptions.StratusException
     */
    @Override
    public String findUserMetaByObjectId(final Long objectId) throws StratusException {
        try {
            return metadataRepository.get(objectId);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public Map<Long, String> findUserMetadataForObjects(List<ZOSObject> zosObjects) throws StratusException {
        try {
            return metadataRepository.findMetadataOfObjects(zosObjects);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public List<VersionSummary> findVersionsForKey(final ZOSBucket bucket, final String key, final int startIndex, final int numberOfKeys, final long beforeTimeStamp) throws StratusException {
        try {
            return objectRepository.findVersionSummaries(bucket, key, startIndex, numberOfKeys, beforeTimeStamp);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    /**
     * Remove the storage object associated with the given keyName and object Ids
     */
    @Override
    public void remove(final String bucketName, final String keyName, long[] objectIds) throws StratusException {
        // The ids are removed through the wrapper first. The cache entry for keyName is then
        // evicted whichever ids were given, since the cache holds one entry per key.
        txnWrapper.remove(objectIds);
        removeIfCached(createCacheKey(bucketName, keyName));
    }

    @Override
    public void removeAllByBucket(final ZOSBucket bucket) throws StratusException {
        txnWrapper.removeAllByBucket(bucket);
        // With an empty prefix the pattern is bucket name, hyphen, wildcard: for bucket photos it
        // is photos-*, which clears every cached object of the bucket.
        evictCacheByPattern(String.format(OBJECTS_PREFIX_CACHE_KEY, bucket.getName(), ""));
    }

    /**
     * Remove the storage objects whose keys start with the given keyPrefix, batch by batch.
     */
    @Override
    public void removeByPrefix(final ZOSBucket bucket, final String keyPrefix) throws StratusException {
        try {
            // The cutoff epoch is taken once, so every batch query passes the same
            // beforeTimeStamp.
            long currentEpoch = Temporals.currentEpoch();
            // Each query reads from offset 0 because the previous batch has been removed. The loop
            // ends only when a query returns null or an empty list. Example: with a batch size of
            // 1000 and 2500 matching objects, batches of 1000, 1000 and 500 are removed, and then
            // an empty query ends the loop.
            List<ZOSObject> objects = objectRepository.findAll(bucket, keyPrefix, 0, CoreUtil.getBatchSize(), currentEpoch, false);
            int i = 1;
            while(objects != null && !objects.isEmpty()) {
                // Turns the boxed ids into a primitive array for the wrapper.
                long[] objectIds = objects.stream().map(ZOSObject::getId).mapToLong(l -> l).toArray();
                txnWrapper.removeByPrefix(bucket, objectIds);
                LOG.info(String.format("[%d] objects deleted in batch:%d", objectIds.length, i));
                objects = objectRepository.findAll(bucket, keyPrefix, 0, CoreUtil.getBatchSize(), currentEpoch, false);
                i+=1;
            }
            // The cache is cleared by pattern once, after all batches; if any batch throws, no
            // eviction happens.
            evictCacheByPattern(String.format(OBJECTS_PREFIX_CACHE_KEY, bucket.getName(), keyPrefix));
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void setTTLOrRemoveNow(final ZOSBucket bucket, final List<ZOSObject> objects, long ttl) throws StratusException {
        // A positive ttl schedules the deletion through setTTL, which has its own empty-list
        // check. Zero or a negative ttl means remove now.
        if (ttl > 0) {
            setTTL(bucket, objects, ttl);
            return;
        }
        if (Collections2.isEmpty(objects)) {
            throw new StratusException("empty list of objects provided");
        }
        // The current time in milliseconds goes to the wrapper as the delete epoch marker, while
        // the ttl paths work in epoch seconds.
        long startTime = System.currentTimeMillis();
        LOG.info("delete epoch marker " + startTime);
        txnWrapper.removeAll(bucket, objects, startTime);
        evictAllFilesFromCache(objects);
    }

    @Override
    public void setTTL(final ZOSBucket bucket, final List<ZOSObject> objects, long ttl) throws StratusException {
        if(Collections2.isEmpty(objects)) {
            throw new StratusException("empty list of objects provided");
        }
        // The ttl is a number of seconds from now, turned into an absolute epoch second. Example:
        // at epoch second 1,000,000 a ttl of 3600 stores 1,003,600, and isExpired treats the
        // object as expired once now passes that value.
        ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
        ZonedDateTime deletableDate = zdt.plusSeconds(ttl);
        long deleteEpoch = deletableDate.toEpochSecond();
        txnWrapper.setTTL(bucket, objects, deleteEpoch);
        // Each object's cache entry is evicted after the wrapper call, so the next read takes the
        // new ttl from the database.
        evictAllFilesFromCache(objects);
    }

    @Override
    public void setTTLByPrefix(ZOSBucket bucket, String prefix, long ttl) throws StratusException {
        // The ttl goes to the wrapper as received; this method does not convert it to an epoch.
        txnWrapper.setTTLByPrefix(bucket, prefix, ttl);
        evictCacheByPattern(String.format(OBJECTS_PREFIX_CACHE_KEY, bucket.getName(), prefix));
    }

    @Override
    public void updateTTL(final ZOSBucket bucket, final List<ZOSObject> objects, long ttl) throws StratusException {
        if(Collections2.isEmpty(objects)) {
            throw new StratusException("empty list of objects provided");
        }
        // Same conversion from seconds to an absolute epoch second as in setTTL, passed to the
        // wrapper's updateTTL.
        ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
        ZonedDateTime deletableDate = zdt.plusSeconds(ttl);
        long deleteEpoch = deletableDate.toEpochSecond();
        txnWrapper.updateTTL(bucket, objects, deleteEpoch);
        evictAllFilesFromCache(objects);
    }

    @Override
    public void updateTTLByPrefix(ZOSBucket bucket, String prefix, long ttl) throws StratusException {
        txnWrapper.updateTTLByPrefix(bucket, prefix, ttl);
        evictCacheByPattern(String.format(OBJECTS_PREFIX_CACHE_KEY, bucket.getName(), prefix));
    }

    @Override
    public void resetTTL(ZOSBucket bucket, List<ZOSObject> objects) throws StratusException {
        if(Collections2.isEmpty(objects)) {
            throw new StratusException("empty list of objects provided");
        }
        // Objects are evicted after the reset so that cached copies carrying the old ttl are not
        // served.
        txnWrapper.resetTTL(bucket, objects);
        evictAllFilesFromCache(objects);
    }

    @Override
    public void resetTTLByPrefix(ZOSBucket bucket, String prefix) throws StratusException {
        txnWrapper.resetTTLByPrefix(bucket, prefix);
        evictCacheByPattern(String.format(OBJECTS_PREFIX_CACHE_KEY, bucket.getName(), prefix));
    }

    @Override
    public void update(final ZOSObject object) throws StratusException {
        txnWrapper.update(object);
        // The object may be an older version, so the latest entry is evicted for the next read to refill.
        removeIfCached(createCacheKey(object.getBucket().getName(), object.getKey()));
    }

    @Override
    public void updateUserMetadata(ZOSObject zosObject, String metadata) throws StratusException {
        // The action starts as NONE, and the wrapper is called only when a change is decided. With
        // existing metadata, null or empty input deletes it by storing an empty string, and
        // anything else updates it. Without existing metadata only null means no change, so even
        // an empty string is added.
        UserMetadataAction metaAction = UserMetadataAction.NONE;

        if (zosObject.hasUserMetadata()) {
            if (metadata == null || metadata.isEmpty()) {
                zosObject.setObjectUserMetadata("");
                LOG.info("No Additional metadata found so delete the old metadata");
                metaAction = UserMetadataAction.DELETE;
            } else {
                zosObject.setObjectUserMetadata(metadata);
                LOG.info("Additional metadata found to update");
                metaAction = UserMetadataAction.UPDATE;
            }
        } else {
            if (metadata == null) {
                LOG.info("No Additional metadata found");
                metaAction = UserMetadataAction.NONE;
            } else {
                zosObject.setObjectUserMetadata(metadata);
                LOG.info("Additional metadata found to add");
                metaAction = UserMetadataAction.ADD;
            }
        }
        if(metaAction != UserMetadataAction.NONE) {
            txnWrapper.updateUserMetadata(zosObject, metaAction);
        }
    }

    @Override
    public void emptyTrash(ZOSBucket bucket, String targetDataspace, List<Long> objectIds, boolean partitioned, int batchSize) throws Exception {
        // Guava's partition splits the ids into consecutive views of batchSize, with the last one
        // shorter: 250 ids with batchSize 100 give 100, 100 and 50. When not partitioned, all ids
        // go in one call and batchSize is not used.
        List<List<Long>> batches = partitioned ? Lists.partition(objectIds, batchSize) :  Collections.singletonList(objectIds);
        // Each batch is a separate wrapper call, so an exception stops the loop after the earlier
        // batches were already passed on. The cache is not touched.
        for(List<Long> batch: batches) {
            long[] objectIdArray = batch.stream().mapToLong(Long::longValue).toArray();
            txnWrapper.emptyTrash(bucket, targetDataspace, objectIdArray);
        }

    }

    @Override
    public long findSizeForAllObjects(final ZOSBucket bucket, final String prefix) throws StratusException {
        try {
            // The size comes from the bucket repository's sum of content lengths for the prefix,
            // not from loading the objects.
            return bucketRepository.getContentLengthSummation(bucket, prefix);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public List<ZOSObject> findObjectsByKeys(final ZOSBucket bucket, final List<String> keys) throws StratusException {
       try {
           // Expired objects are removed from the returned list in place and soft deleted in the
           // background, the same way as in findAllByBucket.
           List<ZOSObject> objects = objectRepository.findObjectsByKeys(bucket, keys);

           ZonedDateTime now = ZonedDateTime.ofInstant(Instant.now(), ZONE_ID);
           long currentTimeSeconds = now.toEpochSecond();
           List<Long> expiredObjectIds = new ArrayList<Long>();
           if(objects == null) {
               return null;
           }

           for(Iterator<ZOSObject> objectIterator = objects.iterator(); objectIterator.hasNext(); ) {
               ZOSObject object = objectIterator.next();
               if(object.getTtl() > 0 && object.getTtl() < currentTimeSeconds) {
                   removeIfCached(createCacheKey(bucket.getName(), object.getKey()));
                   expiredObjectIds.add(object.getId());
                   objectIterator.remove();
               }
           }
           if(expiredObjectIds.size() > 0) {
               StratusExecutorService.getInstance().execute(()->{
                   try {
                       LOG.info(String.format("Soft deleting %d objects", expiredObjectIds.size()));
                       ObjectService objectService = BeanManager.lookup("ObjectService", ObjectService.class, bucket.getDataspaceId());
                       objectService.deleteByPrimaryKeys(bucket, expiredObjectIds);
                   } catch (Exception e) {
                       LOG.log(Level.SEVERE,"Soft deleting expired objects failed", e);
                   }
               });
           }

           return objects;
       } catch (PersistenceException e) {
           throw new StratusException(e);
       }
    }

    @Override
    public void removeObjects(ZOSBucket bucket, List<ObjectInfo> objectsToDelete) throws StratusException {
        txnWrapper.removeObjects(bucket, objectsToDelete);
        // Eviction runs after the wrapper call and uses each ObjectInfo's key; if the wrapper
        // throws, nothing is evicted.
        objectsToDelete.forEach(info -> removeIfCached(createCacheKey(bucket.getName(), info.getKey())));
    }

    @Override
    public void undoTrash(ZOSBucket bucket, List<ObjectInfo> objectsToUndo) throws StratusException {
        try {
            // The trashed objects are loaded by bucket name and the given infos first, and the
            // wrapper restores those loaded objects; no cache entry is added or evicted.
            List<ZOSObject> objects = objectRepository.findAllTrashed(bucket.getName(), objectsToUndo);
            txnWrapper.undoTrash(bucket, objects);
        } catch (PersistenceException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void deleteByPrimaryKeys(final ZOSBucket bucket, final List<Long> primaryKeys) throws StratusException {
        // This is the call that the background tasks in findAllByBucket and findObjectsByKeys make
        // on the dataspace's bean. It does not touch the cache.
        txnWrapper.deleteByPrimaryKeys(bucket, primaryKeys);
    }

    @Override
    public List<ZOSObject> findObjects(final String bucketName, final int startIndex, final int lastIndex, final long beforeTimeStamp, final List<ObjectVersion> objectVersions) throws PersistenceException {
        return objectRepository.findObjects(bucketName, startIndex, lastIndex, beforeTimeStamp, objectVersions);
    }

    @Override
    public List<ZOSObject> findObjectsByPrefix(final String bucketName, final int startIndex, final int lastIndex, final long beforeTimeStamp, List<String> prefixes) throws PersistenceException{
        return objectRepository.findObjectsByPrefix(bucketName, startIndex, lastIndex, beforeTimeStamp, prefixes);
    }

   @Override
    public Long generateId() throws StratusException {
        try {
            SequenceGeneratorBean sg = BeanManager.getSequenceGenerator();
            return sg.getNextSequenceID();
        } catch (BeanLookupException e) {
            throw new StratusException(e);
        }
    }

    @Override
    public void evictAllFilesFromCache(List<ZOSObject> objects) {
        for (ZOSObject obj: objects) {
            removeIfCached(createCacheKey(obj.getBucket().getName(), obj.getKey()));
        }
    }

    @Override
    public void evictCacheByPattern(String pattern){
        // Keys are spread across nodes, so a pattern can match on any of them, and every node is
        // cleaned. The node's native cache is cast to RedisCacheWriter and cleaned by cache name
        // and the pattern's bytes in the platform default charset. Unlike put and get, failures
        // here are not caught.
        if(useCache) {
            for (RedisNode redisNode : cacheCluster.getRedisNodes()) {
                RedisCacheWriter redisCacheWriter = (RedisCacheWriter) redisNode.getCache().getNativeCache();
                redisCacheWriter.clean(redisNode.getCache().getName(), pattern.getBytes());
            }
        }
    }

    private void cacheOrDoNothing(String key, ZOSObject object) {
        // getRedisNodeFor picks the shard from the key, so put, get and evict for one key all
        // reach the same node.
        if(useCache) {
            try {
                cacheCluster.getRedisNodeFor(key).getCache().put(key, object);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "error inserting data into redis" , e);
            }
        }
    }

    /**
     * Returns null when caching is off, on a miss, or when the read fails. A failure is logged and
     * treated as a miss, so lookups fall through to the database.
     */
    private ZOSObject findCachedOrNull(String key) {
        Cache.CachedValue cachedValue = null;
        if(useCache) {
            try {
                cachedValue = cacheCluster.getRedisNodeFor(key).getCache().get(key);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "error retrieving data from redis", e);
            }
        }
        return cachedValue != null ? (ZOSObject) cachedValue.get() : null;
    }

    private void removeIfCached(String key) {
        if(useCache) {
            // Failures are not caught here, so a cache error after a successful write reaches the
            // caller as an exception.
            cacheCluster.getRedisNodeFor(key).getCache().evict(key);
        }
    }

    private String createCacheKey(String bucketName, String objectKey) {
        return bucketName + "-" + objectKey;
    }

    private boolean isExpired(long ttl) {
        ZonedDateTime now = ZonedDateTime.ofInstant(Instant.now(), ZONE_ID);
        // A ttl of zero or less never expires. A positive ttl is an absolute epoch second and
        // expires once now is past it, so a ttl equal to now is still live.
        return ttl > 0 && ttl < now.toEpochSecond();
    }

    private void softDelete(String bucketName, long id) throws StratusException {
        LOG.info(String.format("Soft deleting object [%d]", id));
        try {
            // Any exception from the wrapper, checked or not, is rethrown inside a
            // StratusException.
            txnWrapper.softDelete(bucketName, id);
        } catch (Exception e) {
            throw new StratusException(e);
        }
    }
}
