/*
 * Stores and reads container elements, with writes going through a transaction wrapper and reads
 * through a repository. It keeps a Redis element cache in step with both. Cache keys take the form
 * "bucketId/containerName/containerId/elementName". Single-key puts, gets and evicts go to the
 * node that owns the key, while wildcard evictions are sent to every node in the cluster. Each
 * write calls the wrapper first and only then drops cache entries, so a write that throws leaves
 * the cache untouched. Reads try the cache, fall back to the repository, and lazily remove
 * elements whose TTL has passed. When no element cache cluster exists, every cache step is
 * skipped.
 */
package com.zoho.zos.commons.service.impl;

import com.google.common.collect.Lists;
import com.zoho.stratus.cache.Cache;
import com.zoho.stratus.redis.CacheType;
import com.zoho.stratus.redis.ClusterFactory;
import com.zoho.stratus.redis.cache.RedisCacheWriter;
import com.zoho.stratus.redis.sharding.RedisCluster;
import com.zoho.stratus.redis.sharding.RedisNode;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ElementRepository;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.exceptions.BeanLookupException;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.persistence.ElementSequenceGeneratorBean;
import com.zoho.zos.commons.service.ElementService;
import com.zoho.zos.commons.service.ElementTxnWrapper;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StratusElementService implements ElementService {
  private static final Logger LOG = Logger.getLogger(StratusElementService.class.getName());
  private final ElementTxnWrapper txnWrapper;
  /**
   * True only when ClusterFactory returned a cluster for ELEMENT_CACHE. Every cache helper checks
   * this flag, so the service keeps working without Redis.
   */
  private final boolean useCache;
  private final RedisCluster elementCacheCluster;
  protected final ElementRepository repository;

  private static final ZoneId ZONE_ID = ZoneId.systemDefault();

  private static final String PREFIX_ELEMENT_CACHE_KEY = "%s/%s/%s/*";
  private static final String PREFIX_ELEMENT_VERSIONS_CACHE_KEY = "%s/%s/*/%s";
  private static final String PREFIX_CONTAINER_ELEMENTS_CACHE_KEY = "%s/%s/*";
  /**
   * Batch size for renameContainer, both for counting batches and for each findElementsBatch call.
   */
  private static final int ROWS_PER_QUERY = 100;
  /**
   * renameContainer reads every batch from this same offset rather than advancing it.
   */
  private static final int BASE_OFFSET = 0;

  public StratusElementService() {
    this(ComponentRegistry.resolve(ElementTxnWrapper.class));
  }

  public StratusElementService(ElementTxnWrapper txnWrapper) {
    this.txnWrapper = txnWrapper;
    // May return null, and that is what turns caching off for this instance.
    this.elementCacheCluster = ClusterFactory.getClusterBy(CacheType.ELEMENT_CACHE);
    this.useCache = this.elementCacheCluster != null;
    this.repository = ComponentRegistry.resolve(ElementRepository.class);
  }

  @Override
  public ZOSElement addElement(ZOSElement element) throws StratusException {

    // The wrapper's returned element is the one cached, keyed by its own container id. A later
    // getElement for the same container version can then hit the cache.
    element = txnWrapper.addElement(element);
    cacheOrDoNothing(createCacheKey(element.getBucketId(),
        element.getContainerName(),
        element.getContainer().getContainerId(),
        element.getElementName()), element);

    return element;
  }

  @Override
  public void addContainerElements(List<ZOSElement> elements) throws StratusException {

    txnWrapper.addContainerElements(elements);
  }

  @Override
  public void updateElement(ZOSElement element) throws StratusException {

    txnWrapper.updateElement(element);
    // Evicts by pattern rather than by a single key, so cached copies of this element under any
    // container id are dropped.
    evictCacheByPattern(String.format(PREFIX_ELEMENT_VERSIONS_CACHE_KEY,
        element.getBucketId(),
        element.getContainerName(),
        element.getElementName()));
  }

  @Override
  public void updateTTL(ZOSElement element, long ttlInSeconds) throws StratusException, PersistenceException {
    // Turns "now plus ttlInSeconds" into epoch seconds; the zone does not change the epoch value.
    // For example, now = 1000 and ttl = 3600 give deleteEpoch 4600.
    ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
    ZonedDateTime deletableDate = zdt.plusSeconds(ttlInSeconds);
    long deleteEpoch = deletableDate.toEpochSecond();
    // The container element is looked up before any write. If it is missing, the method throws and
    // neither the store nor the cache is touched.
    ZOSContainerElement containerElement = repository.getContainerElement(element.getContainer(), element.getElementName());
    if (containerElement == null) {
      throw new StratusException("ContainerElement not found");
    }
    txnWrapper.updateTTL(containerElement, deleteEpoch);
    removeIfCached(createCacheKey(element.getBucketId(),
        element.getContainer().getContainerName(),
        element.getContainer().getContainerId(),
        element.getElementName()));
  }

  @Override
  public ZOSElement getElement(ZOSContainer container, String elementName)
      throws StratusException {
    String lookupKey = createCacheKey(container.getBucketId(),
        container.getContainerName(), container.getContainerId(), elementName);

    // A cache error is logged and treated as a miss, so the repository is used instead.
    ZOSElement element = findCachedOrNull(lookupKey);
    if (element == null) {
      try {
        element = repository.getElement(container, elementName);
        if (element == null) {
          // A missing element is not cached, so every lookup of an absent name reaches the
          // repository.
          return element;
        }
        // The expiry check may delete the row and evict the key. Only elements that are still live
        // get their container attached and are cached.
        if (checkElementExpiryAndReturn(container, element) != null) {
          element.setContainer(container);
          cacheOrDoNothing(lookupKey, element);
          return element;
        }
        return null;
      } catch (PersistenceException e) {
        throw new StratusException(e);
      }
    }

    // Cached hits are checked for expiry too, because a cached entry can outlive the element's
    // TTL.
    return checkElementExpiryAndReturn(container, element);

  }

  @Override
  public List<ZOSElement> getElements(ZOSContainer container) throws StratusException {
    try {
      List<ZOSElement> elements = repository.getElements(container);
      // The repository results get the caller's container attached. List reads never populate the
      // cache.
      for (ZOSElement e : elements) {
        e.setContainer(container);
      }
      return elements;
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public List<ZOSElement> getElementsForAllContainerVersions(ZOSContainer container) throws StratusException {
    try {
      List<ZOSElement> elements = repository.getElementsForAllContainerVersions(container);
      for (ZOSElement e : elements) {
        e.setContainer(container);
      }
      return elements;
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public List<ZOSElement> findElementsFromAllContainerVersions(ZOSContainer container, List<String> elementNames) throws StratusException {
    try {
      List<ZOSElement> elements = repository.findElementsFromAllContainerVersions(container, elementNames);
      for (ZOSElement e : elements) {
        e.setContainer(container);
      }
      return elements;
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public Long generateId() throws StratusException {

    try {
      // Ids come from the element sequence generator bean; a failed bean lookup is wrapped as
      // StratusException.
      ElementSequenceGeneratorBean sequenceGenerator = BeanManager.getElementSequenceGenerator();
      return sequenceGenerator.getNextSequenceID();
    } catch (BeanLookupException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public ZOSContainerElement addContainerElement(ZOSContainerElement containerElement)
      throws StratusException {

    containerElement = txnWrapper.addContainerElement(containerElement);
    return containerElement;
  }

  @Override
  public void removeContainerElement(ZOSContainer container, String elementName, boolean removeAll, long expiredAt) throws StratusException {

    txnWrapper.removeContainerElement(container, elementName, removeAll, expiredAt);
    // With removeAll, the element is evicted under every container id. Otherwise only this
    // container version's key is evicted.
    if (removeAll) {
      evictCacheByPattern(String.format(PREFIX_ELEMENT_VERSIONS_CACHE_KEY,
          container.getBucketId(),
          container.getContainerName(),
          elementName));
    } else {
      removeIfCached(createCacheKey(container.getBucketId(),
          container.getContainerName(),
          container.getContainerId(),
          elementName));
    }
  }

  @Override
  public void renameContainerElement(ZOSBucket bucket,
      String oldElementName,
      String newElementName,
      String containerName) throws StratusException {

    txnWrapper.renameContainerElement(bucket, oldElementName, newElementName,
        containerName);
    // Only keys under the old name are evicted, across all container ids. Nothing is cached under
    // the new name until a later read.
    evictCacheByPattern(String.format(PREFIX_ELEMENT_VERSIONS_CACHE_KEY,
        bucket.getId(),
        containerName,
        oldElementName));
  }

  @Override
  public void moveElement(ZOSBucket bucket,
      ZOSContainer sourceContainer,
      ZOSContainer destinationContainer,
      ZOSElement element) throws StratusException {

    txnWrapper.moveElement(bucket, sourceContainer, destinationContainer, element);
    // Only the source container's key is evicted; the destination is left to fill on its next
    // read.
    removeIfCached(createCacheKey(sourceContainer.getBucketId(),
        sourceContainer.getContainerName(), sourceContainer.getContainerId(),
        element.getElementName()));
  }

  @Override
  public List<ZOSContainerElement> getContainerElements(ZOSContainer container) throws StratusException {
    try {
      return repository.getContainerElements(container);
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public ZOSContainerElement getContainerElement(ZOSContainer container,
      String elementName) throws StratusException {

    try {
      return repository.getContainerElement(container, elementName);
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public void updateContainerElement(ZOSContainerElement containerElement) throws StratusException {

    txnWrapper.updateContainerElement(containerElement);
  }

  @Override
  public void removeAllContainerElements(ZOSContainer container, boolean removeAll, long expiredAt) throws StratusException {

    txnWrapper.removeAllContainerElements(container, removeAll, expiredAt);
    // Drops every cached element under this container id, matching the rows removed above.
    evictCacheByPattern(String.format(PREFIX_ELEMENT_CACHE_KEY,
        container.getBucketId(),
        container.getContainerName(), container.getContainerId()));
  }

  @Override
  public void emptyTrash(ZOSBucket bucket, String targetDataspace, List<Long> primaryIds, boolean useBatch, int batchSize) throws Exception {

    // Lists.partition splits the ids into consecutive sublists, with a shorter last one. For
    // example, 250 ids with batchSize 100 give 100, 100 and 50. Without batching, all ids go in
    // one call. An empty id list yields no calls when batching and one call with an empty array
    // otherwise.
    List<List<Long>> batches = useBatch ? Lists.partition(primaryIds, batchSize) : Collections.singletonList(primaryIds);

    for (List<Long> batch : batches) {
      long[] batchIds = batch.stream().mapToLong(Long::longValue).toArray();
      txnWrapper.emptyTrash(bucket, targetDataspace, batchIds);
    }

  }

  @Override
  public List<ZOSElement> findElements(ZOSBucket bucket, ZOSContainer container, List<String> elementNames) throws StratusException {

    try {
      return repository.findElements(bucket, container, elementNames);
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  @Override
  public void evictCacheByPattern(String pattern) {
    // Wildcard keys may live on any shard, so the pattern is cleaned on each node through its
    // native RedisCacheWriter. The pattern is encoded with the platform default charset.
    if (useCache) {
      for (RedisNode node : elementCacheCluster.getRedisNodes()) {
        ((RedisCacheWriter) node.getCache().getNativeCache()).clean(node.getCache()
            .getName(), pattern.getBytes());
      }
    }
  }

  @Override
  public void renameContainer(ZOSContainer container, String renameTo) throws StratusException {

    try {
      int totalNumberOfElementsInAContainer = repository.countElementsInContainer(container);
      // Ceiling division for the batch count. For example, 250 elements give 2, and the remainder
      // check bumps it to 3; 200 elements stay at 2.
      int batchIterator = totalNumberOfElementsInAContainer / ROWS_PER_QUERY;
      batchIterator =
          (totalNumberOfElementsInAContainer % ROWS_PER_QUERY == 0) ? batchIterator : batchIterator + 1;
      final int estimatedNumberOfBatches = batchIterator;

      // The loop count is fixed from the initial count, not from how many ids each batch returns.
      // Each pass reads up to 100 ids from offset 0.
      while (batchIterator > 0) {
        long[] elementsId = repository.findElementsBatch(container, BASE_OFFSET, ROWS_PER_QUERY);
        // This exception, like any other in the try block, reaches the caller wrapped in a
        // StratusException by the catch below.
        if (elementsId == null) {
          throw new StratusException("Elements Id array cannot be null");
        }
        repository.renameContainerInContainerElementsTable(elementsId, renameTo);
        // Both tables are updated with the same id batch; the elements table also receives the
        // container's updatedAt.
        repository.renameContainerInElementsTable(elementsId, renameTo, container.getUpdatedAt());
        batchIterator--;
      }
      LOG.info(() -> String.format("Rename container operation completed with %d batches",
          estimatedNumberOfBatches));
      // Eviction happens once after all batches and covers every container id under the old name.
      evictCacheByPattern(String.format(PREFIX_CONTAINER_ELEMENTS_CACHE_KEY,
          container.getBucketId(), container.getContainerName()));

    } catch (Exception e) {
      throw new StratusException(e);
    }
  }

  @Override
  public void evictElementsCacheInSpecificVersion(ZOSContainer container, List<ZOSElement> foundElements) {

    if (useCache) {
      for (ZOSElement element : foundElements) {
        // Evicts exact keys for this container id only, one per element.
        removeIfCached(createCacheKey(container.getBucketId(),
            container.getContainerName(),
            container.getContainerId(),
            element.getElementName()));
      }
    }
  }

  @Override
  public void evictElementsCacheFromAllVersion(ZOSContainer container, List<ZOSElement> foundElements) {

    if (useCache) {
      for (ZOSElement element : foundElements) {
        // Runs a cluster-wide pattern eviction per element, so the cost grows with both list size
        // and node count.
        evictCacheByPattern(String.format(PREFIX_ELEMENT_VERSIONS_CACHE_KEY,
            container.getBucketId(),
            container.getContainerName(),
            element.getElementName()));
      }
    }
  }

  @Override
  public List<ZOSElement> findAllByPrefixAndElementNames(ZOSContainer container, List<String> prefixes, List<String> elementNames) throws StratusException {
    try {
      List<ZOSElement> elements = repository.findAllByPrefixAndElementNames(container, prefixes, elementNames);
      for (ZOSElement e : elements) {
        e.setContainer(container);
      }
      return elements;
    } catch (PersistenceException e) {
      throw new StratusException(e);
    }
  }

  /**
   * Put failures are logged and swallowed, so a Redis error never fails a write that has already
   * gone through the wrapper.
   */
  protected void cacheOrDoNothing(String cacheKey, ZOSElement element) {
    if (useCache) {
      try {
        elementCacheCluster.getRedisNodeFor(cacheKey).getCache().put(cacheKey, element);
      } catch (Exception e) {
        LOG.log(Level.WARNING, "error inserting element data into redis", e);
      }
    }
  }

  private ZOSElement findCachedOrNull(String cacheKey) {
    Cache.CachedValue cachedValue = null;
    if (useCache) {
      try {
        // Errors are logged and the lookup is treated as a miss. A hit is cast to ZOSElement.
        cachedValue = elementCacheCluster.getRedisNodeFor(cacheKey).getCache().get(cacheKey);
      } catch (Exception e) {
        LOG.log(Level.WARNING, "error retrieving data from redis", e);
      }
    }
    return (cachedValue != null) ? (ZOSElement) cachedValue.get() : null;
  }

  private void removeIfCached(String cacheKey) {
    if (useCache) {
      // Unlike put and get, evict exceptions are not caught here, so they reach the caller after
      // the wrapper call has completed.
      elementCacheCluster.getRedisNodeFor(cacheKey).getCache().evict(cacheKey);
    }
  }

  /**
   * Builds the exact key that the wildcard patterns above match. For example, (7, "photos", 42,
   * "a.jpg") becomes "7/photos/42/a.jpg".
   */
  private String createCacheKey(long bucketId, String containerName, long containerId, String elementName) {
    StringBuilder builder = new StringBuilder();
    builder.append(bucketId).append('/').append(containerName).append('/')
        .append(containerId).append('/').append(elementName);
    return builder.toString();
  }

  private ZOSElement checkElementExpiryAndReturn(ZOSContainer container, ZOSElement element) throws StratusException {
    if (isExpired(element.getTtl())) {
      // Deletes only this container version's entry (removeAll false), passing the current time in
      // milliseconds as expiredAt, then evicts its key.
      txnWrapper.removeContainerElement(container, element.getElementName(), false, System.currentTimeMillis());
      removeIfCached(createCacheKey(element.getBucketId(),
          element.getContainerName(),
          container.getContainerId(),
          element.getElementName()));
      return null;
    }
    return element;
  }

  private boolean isExpired(long ttl) {
    ZonedDateTime now = ZonedDateTime.ofInstant(Instant.now(), ZONE_ID);
    // A TTL of zero or below means no expiry. TTL is compared in epoch seconds: ttl 1000 with now
    // 2000 is expired, and ttl equal to now is not.
    return (ttl > 0 && ttl < now.toEpochSecond());
  }
}
