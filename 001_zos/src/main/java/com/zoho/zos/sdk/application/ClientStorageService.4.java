package com.zoho.zos.sdk.application;
import com.google.common.collect.Lists;
import com.zoho.stratus.util.Strings;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.TTLOperationType;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.object.ListObjectsParams;
import com.zoho.zos.commons.entity.object.ListObjectsSummary;
import com.zoho.zos.commons.entity.object.MetadataTypeCasting;
import com.zoho.zos.commons.entity.object.ObjectInfo;
import com.zoho.zos.commons.entity.object.ProcessTTLParams;
import com.zoho.zos.commons.entity.object.PurgeObjects;
import com.zoho.zos.commons.entity.object.RemoveObjectParams;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.CipherException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ContainerService;
import com.zoho.zos.commons.service.ElementService;
import com.zoho.zos.commons.service.ObjectRemovalService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.commons.service.PurgeContainerOperation;
import com.zoho.zos.commons.service.PurgeElementOperation;
import com.zoho.zos.commons.util.Ciphers;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.request.PurgeElementParams;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ClientStorageService {

    private static final Logger LOG = Logger.getLogger(ClientStorageService.class.getName());

    /**
     * These services are resolved from ComponentRegistry once, when the instance is created.
     */
    private final BucketService bucketService = ComponentRegistry.resolve(BucketService.class);
    private final ObjectService objectService = ComponentRegistry.resolve(ObjectService.class);
    private final ObjectRemovalService objectRemovalService = ComponentRegistry.resolve(ObjectRemovalService.class);
    private final ContainerService containerService = ComponentRegistry.resolve(ContainerService.class);
    private final ElementService elementService = ComponentRegistry.resolve(ElementService.class);

    public ListObjectsSummary listObjects(ListObjectsParams listObjectsParams) throws ZOSException {

        if (Strings.isNullOrEmpty(listObjectsParams.getBucketName())) {
            throw new ZOSException("At least bucket name is required to list objects from", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ListObjectsSummary listObjectsSummary = new ListObjectsSummary();
        SortCriterion sortBy = listObjectsParams.getSortBy();
        List<ZOSObject> objects = new ArrayList<>();
        try {
            ZOSBucket bucket = validateAndFindBucket(listObjectsParams.getBucketName());

            if (listObjectsParams.getContinuationToken() != null &&
                    !listObjectsParams.getContinuationToken().isEmpty()) {
                // When a token is given, the parameters parsed from it replace the incoming ones.
                // Everything computed below therefore uses the resumed position and filters.
                listObjectsParams = parseContinuationToken(bucket, listObjectsParams);
            }

            // A beforeEpochMilli of 0 means no cutoff was given, so the current time is used.
            long beforeEpochMilli = listObjectsParams.getBeforeEpochMilli() == 0 ? System.currentTimeMillis()
                    : listObjectsParams.getBeforeEpochMilli();
            // This is computed after token parsing, so it advances from the resumed startAt, not
            // from the caller's original value.
            int nextStartIndex = listObjectsParams.getNumberOfKeys() + listObjectsParams.getStartAt();
            // One extra row beyond numberOfKeys is fetched only to learn whether another page
            // exists. For example, numberOfKeys 100 with startAt 200 asks for up to 101 rows; if
            // 101 come back, the next token starts at 300.
            objects = objectService.findAllByBucket(bucket, listObjectsParams, listObjectsParams.getNumberOfKeys() + 1);
            if(listObjectsParams.isRetrieveMetadata()){
                List<ZOSObject> objectsWithMetadata = new ArrayList<>();
                for(ZOSObject object : objects) {
                    // Only objects flagged with user metadata are looked up, which keeps the batch
                    // queries small. Objects whose id is missing from the returned map keep their
                    // current metadata value.
                    if(object.hasUserMetadata()){
                        objectsWithMetadata.add(object);
                    }
                }
                if(!objectsWithMetadata.isEmpty()) {
                    // Metadata is queried in chunks of at most 500 ids. The chunks are views over
                    // the same object instances held in objects, so setting metadata here updates
                    // the list that is returned.
                    List<List<ZOSObject>> currentBatch = Lists.partition(objectsWithMetadata, 500);
                    for(List<ZOSObject> objectList: currentBatch) {
                        Map<Long, String> metadataMap = objectService.findUserMetadataForObjects(objectList);
                        objectList.forEach(obj -> {
                            if(metadataMap.containsKey(obj.getId())) {
                                obj.setObjectUserMetadata(metadataMap.get(obj.getId()));
                            }
                        });
                    }
                } else {
                    LOG.info(() -> "There are no objects with user metadata.");
                }
            }

            // More rows than requested means another page exists. The extra row is dropped below
            // only after the token is built, so the caller gets exactly numberOfKeys objects plus
            // a token.
            if (listObjectsParams.getNumberOfKeys() < objects.size()) {
                // The fields are joined with ':' in a fixed order, and anything that reads the
                // token depends on that order. It carries the resolved beforeEpochMilli rather
                // than 0, so later pages keep the same time cutoff instead of a fresh current
                // time.
                String token = listObjectsParams.getBucketName() + ":" + nextStartIndex + ":" + beforeEpochMilli + ":"
                        + listObjectsParams.getPrefix() + ":" + sortBy + ":" + listObjectsParams.getAfterEpochMilli()
                        + ":" + listObjectsParams.getContains() + ":" + listObjectsParams.isAscendingSort() +":"+
                        listObjectsParams.isRetrieveMetadata();
                // The token is encoded with the bucket's guid and name, which ties it to this
                // bucket.
                String obfuscatedToken = Ciphers.obfuscate(token, bucket.getGuid(), bucket.getName());
                listObjectsSummary.setContinuationToken(obfuscatedToken);
                objects.remove(objects.size() - 1);
            }
            listObjectsSummary.setObjectList(objects);
        }
        catch (StratusException e) {
            throw new ZOSException("Exception occurred while fetch list of objects", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
        catch (CipherException e){
            throw new ZOSException(e);
        }

        return listObjectsSummary;
    }

    public List<ZOSObject> listObjectsByKeys(String bucketName, List<String> keyList)
            throws ZOSException {

        // A request may name at most 1000 keys. A null keyList throws a NullPointerException here.
        if (keyList.size() > 1000L) {
            throw new ZOSException(String.format("Number of keys [%d] is larger than the threshold value [%d]",
                    keyList.size(), 1000L), ZOSException.ErrorCode.INVALID_PARAMS);
        }

        List<ZOSObject> objects = null;
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {
            objects = objectService.findObjectsByKeys(bucket, keyList);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
        return objects;
    }

    @Deprecated
    public JSONObject headObject(String bucketName, String key, String version) throws ZOSException {

        if (Strings.isNullOrEmpty(key)) {
            throw new ZOSException("Invalid key name provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSObject object = null;
        String userMeta = null;
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {

            if (!bucket.isVersioned() && Strings.hasValue(version)) {
                throw new ZOSException("Can not search key versions in an unversioned bucket", ZOSException.ErrorCode.BUCKET_NOT_VERSIONED);
            }

            object = objectService.find(bucket, key, version);
            if (object == null) {
                throw new ZOSException(String.format("Specified key %s does not exist in bucket %s: ", key, bucketName),
                        ZOSException.ErrorCode.BUCKET_NOT_FOUND);
            }

            userMeta = objectService.findUserMetaByObjectId(object.getId());
            object.setObjectUserMetadata(userMeta);

        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
        return MetadataTypeCasting.stringToJsonObject(object.getObjectUserMetadata());
    }

    public ZOSObject headObject(JSONObject objectInfo) throws ZOSException {

        // getString throws a JSONException when bucketName or key is absent, so only version and
        // retrieveMeta are optional.
        String bucketName = objectInfo.getString("bucketName");
        String key = objectInfo.getString("key");
        String version = objectInfo.has("version") ? objectInfo.getString("version") : null;

        if (Strings.anyNullOrEmpty(key)) {
            throw new ZOSException("Invalid key name provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {

            // This ZOSException is not caught by the StratusException handler below and reaches
            // the caller unchanged.
            if (!bucket.isVersioned() && Strings.hasValue(version)) {
                throw new ZOSException("Can not search key versions in an unversioned bucket", ZOSException.ErrorCode.BUCKET_NOT_VERSIONED);
            }

            ZOSObject object = objectService.find(bucket, key, version);
            if (object == null) {
                throw new ZOSException(String.format("Specified key %s does not exist in bucket %s: ", key, bucketName),
                        ZOSException.ErrorCode.KEY_NOT_FOUND);
            }
            // User metadata is fetched only when retrieveMeta is true, and it defaults to false. A
            // null result leaves the object's metadata untouched.
            boolean fetchCustomMeta = objectInfo.has("retrieveMeta") ? objectInfo.getBoolean("retrieveMeta") : false;
            if(fetchCustomMeta) {
                String userMeta = objectService.findUserMetaByObjectId(object.getId());
                if(userMeta != null) object.setObjectUserMetadata(userMeta);
            }
            return object;
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    public boolean doesObjectExist(String bucketName, String key, String version) throws ZOSException {

        if (Strings.anyNullOrEmpty(bucketName, key)) {
            throw new ZOSException("Invalid bucket or key name provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        try {
            // This checks by name only, with no bucket lookup. A blank version checks the key
            // without a version.
            if (Strings.hasValue(version)) {
                return objectService.exists(bucketName, key, version);
            }
            return objectService.exists(bucketName, key);

        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }

    }

    public void removeObject(RemoveObjectParams removeObjectParams) throws ZOSException {

        String bucketName = removeObjectParams.getBucketName();
        String key = removeObjectParams.getKey();
        String version = removeObjectParams.getVersion();

        try {
            long[] objectIds = validateInputParamsAndProvideObjects(bucketName, key, version);
            // This overload removes through objectRemovalService, while the other removeObject
            // overloads call objectService.remove.
            objectRemovalService.remove(bucketName, key, objectIds);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }

    }

    @Deprecated
    public void removeObject(String bucketName, String key, String version) throws ZOSException {

        try {
            long[] objectIds = validateInputParamsAndProvideObjects(bucketName, key, version);
            objectService.remove(bucketName, key, objectIds);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    public void removeObject(JSONObject objectInfo) throws ZOSException {

        String bucketName = objectInfo.getString("bucketName");
        String key = objectInfo.getString("key");
        String version = objectInfo.has("version") ? objectInfo.getString("version") : null;

        try {
            long[] objectIds = validateInputParamsAndProvideObjects(bucketName, key, version);
            objectService.remove(bucketName, key, objectIds);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    private long[] validateInputParamsAndProvideObjects(String bucketName, String key, String version)
            throws ZOSException, StratusException {
        if (Strings.anyNullOrEmpty(key)) {
            throw new ZOSException("Invalid key name provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(bucketName);
        // A version is forbidden on an unversioned bucket and required on a versioned one, so a
        // removal always names exactly one version scope.
        if (!bucket.isVersioned() && Strings.hasValue(version)) {
            throw new ZOSException(
                    String.format(
                            "Bucket %s is not versioned. Object Version should not be provided", bucketName),
                    ZOSException.ErrorCode.BUCKET_NOT_VERSIONED);
        }

        if (bucket.isVersioned() && Strings.isNullOrEmpty(version)) {
            throw new ZOSException("Object Version is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        long[] objectIds = objectService.findObjectIds(bucket, key, version);

        // A null id array means nothing matched.
        if(Objects.isNull(objectIds)) {
            throw new ZOSException("Object not found", ZOSException.ErrorCode.KEY_NOT_FOUND);
        }

        return objectIds;
    }

    public void purgeObjects(String bucketName, List<ObjectInfo> objects) throws ZOSException {
        if (objects == null || objects.isEmpty()) {
            throw new ZOSException("Invalid key name provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {
            // Objects are purged in batches of CoreUtil.getBatchSize(). If a later batch finds
            // none of its objects, the exception stops the loop, but earlier batches are already
            // purged and evicted.
            List<List<ObjectInfo>> partionedObjectInfoList = Lists.partition(objects, CoreUtil.getBatchSize());

            for(List<ObjectInfo> currentBatch : partionedObjectInfoList) {
                List<ZOSObject> foundObjects = objectService.findObjects(bucket, currentBatch);

                if (foundObjects == null || foundObjects.isEmpty()) {
                    throw new ZOSException(
                            String.format("objects passed does not exist in bucket [%s]", bucketName),
                            ZOSException.ErrorCode.KEY_NOT_FOUND);
                }

                PurgeObjects purgeObjects = new PurgeObjects(bucket);
                // Purging comes before cache eviction, so a cache refill between the two steps
                // cannot bring back a purged entry from the store.
                purgeObjects.purgeObjects(foundObjects);
                objectService.evictAllFilesFromCache(foundObjects);
            }
        } catch (StratusException e) {
            throw new ZOSException(e);
        }
    }

    public void purgeElements(PurgeElementParams params) throws ZOSException {

        // A null element list fails here with a NullPointerException rather than INVALID_PARAMS.
        if(params.getElementsNames().isEmpty()) {
            throw new ZOSException("the list of elements to be purged is empty", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(params.getBucketName());
        ZOSContainer container = null;
        try {
            if(this.isLookUpByVersion(params.getContainerVersion())) {
                container = this.containerService.lookupByNameAndVersion(params.getContainerName(), params.getContainerVersion(), bucket);
            } else {
                container = this.containerService.lookupByName(params.getContainerName(),bucket);
            }

            if(container == null) {
                throw new ZOSException(String.format("[%s] container does not exist", params.getContainerName()), ZOSException.ErrorCode.CONTAINER_NOT_FOUND);
            }
            PurgeElementOperation
                purgeElements = new PurgeElementOperation(container);
                // The same flag picks the element lookup, the purge scope and the cache eviction.
                // All three must agree, or some caches would keep elements that were already
                // purged.
                boolean isRemoveFromAllVersions = this.shouldRemoveAllVersions(bucket, container, params.getContainerVersion());
                List<List<String>> partitionedElementInfoList = Lists.partition(params.getElementsNames(), CoreUtil.getBatchSize());
                List<ZOSElement> foundElements = new ArrayList<>();
                for (List<String> currentBatch : partitionedElementInfoList) {
                    if(isRemoveFromAllVersions) {
                        foundElements = this.elementService.findElementsFromAllContainerVersions(container, currentBatch);
                    } else {
                        foundElements = this.elementService.findElements(bucket, container, currentBatch);
                    }
                    purgeElements.purgeElements(foundElements, isRemoveFromAllVersions);

                    if (isRemoveFromAllVersions) {
                        this.elementService.evictElementsCacheFromAllVersion(container, foundElements);
                    } else {
                        this.elementService.evictElementsCacheInSpecificVersion(container, foundElements);
                    }
                }
            } catch (Exception e) {
                    // Every failure in this block is rethrown as INTERNAL_DB_ERROR, including the
                    // CONTAINER_NOT_FOUND raised above.
                    throw new ZOSException(e, ZOSException.ErrorCode.INTERNAL_DB_ERROR);
            }
    }
    private void purgeContainer(ZOSBucket bucket, ZOSContainer container, boolean removeAllVersions) throws ZOSException {
        try {
            PurgeContainerOperation purgeContainer = new PurgeContainerOperation(bucket, container);
            List<ZOSElement> elements = new ArrayList<>();
            // The flag decides both which elements are gathered and how the operation purges them,
            // so the two scopes match.
            if(removeAllVersions) {
                elements = this.elementService.getElementsForAllContainerVersions(container);
            } else {
                elements = this.elementService.getElements(container);
            }
            purgeContainer.purgeContainer(elements , removeAllVersions);
        } catch (StratusException e) {
            throw new ZOSException(e);
        }
    }

    public void purgeBucket(String bucketName) throws ZOSException {
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {
            PurgeObjects purgeObjects = new PurgeObjects(bucket);
            purgeObjects.purgeBucket();
            this.deleteBucketInstantly(bucketName);
            this.objectService.evictCacheByPattern(String.format("%s-*", bucketName));
            this.containerService.evictCacheByPattern(String.format("%s/*", bucketName));
            this.elementService.evictCacheByPattern(String.format("%s/*", bucketName));
            this.bucketService.evictBucketCache(bucketName);
        } catch (Exception e) {
            throw new ZOSException(e);
        }
    }

    public void removeObjectsByPrefix(JSONObject objectsInfo) throws ZOSException {

        String bucketName = objectsInfo.getString("bucketName");
        String prefix = objectsInfo.getString("prefix");

        if (Strings.anyNullOrEmpty(prefix)) {
            throw new ZOSException("Invalid prefix provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {
            objectService.removeByPrefix(bucket, prefix);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }
    public void scheduleObjectTTL(JSONObject objectInfo) throws ZOSException {

        String bucketName = objectInfo.getString("bucketName");
        String key = objectInfo.getString("key");
        String version = objectInfo.has("version") ? objectInfo.getString("version") : null;

        if (Strings.anyNullOrEmpty(key)) {
            throw new ZOSException("Invalid key name provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {
            // This is an unsaved object that only carries key, bucket and optional version to
            // identify the target. Unlike removal, a versioned bucket does not require a version
            // here.
            ZOSObject object = new ZOSObject();
            object.setKey(key);
            object.setBucket(bucket);

            if (Strings.hasValue(version)) {
                if (!bucket.isVersioned()) {
                    throw new ZOSException(String.format("Bucket %s is not versioned", bucketName),
                            ZOSException.ErrorCode.BUCKET_NOT_VERSIONED);
                }
                object.setVersion(version);
            }

            // A missing ttl becomes 0, which the check below rejects. The smallest accepted value
            // is 60.
            long ttl = objectInfo.has("ttl") ? objectInfo.getInt("ttl") : 0L;
            if(ttl < 60L) {
                throw new ZOSException(String.format("ttl value should be greater than %d ", 60L), ZOSException.ErrorCode.INVALID_TTL_VALUE);
            }

            objectService.setTTL(bucket, Collections.singletonList(object), ttl);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }
    public void processObjectTTLByPrefix(ProcessTTLParams processTTLParams, TTLOperationType ttlOperationType) throws ZOSException {

        String bucketName = processTTLParams.getBucketName();
        String prefix = processTTLParams.getPrefix();

        if (Strings.anyNullOrEmpty(prefix)) {
            throw new ZOSException("Invalid prefix provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {

           // SET and UPDATE share the minimum ttl check. RESET ignores ttl, any other operation
           // type does nothing, and a null type throws a NullPointerException at the switch.
           switch (ttlOperationType) {
               case SET:
               case UPDATE:
                   long ttl = processTTLParams.getTtl();
                   if(ttl < 60L) {
                       throw new ZOSException(String.format("TTL value should be greater than %d", 60L), ZOSException.ErrorCode.INVALID_TTL_VALUE);
                   }
                   if(ttlOperationType == TTLOperationType.SET) {
                       this.objectService.setTTLByPrefix(bucket, prefix, ttl);
                   } else {
                       this.objectService.updateTTLByPrefix(bucket, prefix, ttl);
                   }
                   break;
               case RESET:
                   this.objectService.resetTTLByPrefix(bucket, prefix);
                   break;
               default:
                   break;
           }
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while processing ttl for the object", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }
    public void resetObjectTTL(JSONObject objectInfo) throws ZOSException {

        String bucketName = objectInfo.getString("bucketName");
        String key = objectInfo.getString("key");
        String version = objectInfo.has("version") ? objectInfo.getString("version") : null;

        if (Strings.anyNullOrEmpty(key)) {
            throw new ZOSException("Invalid key name provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {
            // The object is built the same way as in scheduleObjectTTL: a version is allowed only
            // on a versioned bucket, and none is required.
            ZOSObject object = new ZOSObject();
            object.setKey(key);
            object.setBucket(bucket);

            if (Strings.hasValue(version)) {
                if (!bucket.isVersioned()) {
                    throw new ZOSException(String.format("Bucket %s is not versioned", bucketName), ZOSException.ErrorCode.BUCKET_NOT_VERSIONED);
                }
                object.setVersion(version);
            }
            this.objectService.resetTTL(bucket, Collections.singletonList(object));
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }


}
