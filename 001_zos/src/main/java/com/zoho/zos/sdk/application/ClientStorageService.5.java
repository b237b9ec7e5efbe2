package com.zoho.zos.sdk.application;
import com.zoho.stratus.util.Strings;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ContainerMetrics;
import com.zoho.zos.commons.entity.container.GetContainerMetricsParams;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.UpdateElementTTLParams;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.object.ObjectInfo;
import com.zoho.zos.commons.entity.object.VersionSummary;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.entity.object.ZOSObjectSummary;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.ContainerElementTxnWrapper;
import com.zoho.zos.commons.service.ContainerService;
import com.zoho.zos.commons.service.ElementService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.commons.service.UIDService;
import com.zoho.zos.sdk.application.auth.AuthInfo;
import com.zoho.zos.sdk.application.auth.AuthManager;
import com.zoho.zos.sdk.application.exception.ZOSException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

import static com.zoho.stratus.util.Strings.anyNullOrEmpty;
import static com.zoho.stratus.util.Strings.isNullOrEmpty;
import static com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode.BUCKET_NOT_VERSIONED;
import static com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode.CONTAINER_ALREADY_EXISTS;
import static com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode.CONTAINER_NOT_FOUND;
import static com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode.INVALID_CONTAINER_NAME;
import static com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode.INVALID_PARAMS;
import static com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode.PERSISTENCE_ERROR;
import static com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode.SDK_INTERNAL_ERROR;
import static java.lang.String.format;

public class ClientStorageService {

    private static final Logger LOG = Logger.getLogger(ClientStorageService.class.getName());

	private final ObjectService objectService = ComponentRegistry.resolve(ObjectService.class);
	private final ContainerService containerService = ComponentRegistry.resolve(ContainerService.class);
	private final ElementService elementService = ComponentRegistry.resolve(ElementService.class);
	
    /**
     * A missing bucketName or key makes getString throw JSONException before any check runs. A
     * version is applied only when non-empty and only on a versioned bucket.
     */
    public void updateObjectTTL(JSONObject objectInfo) throws ZOSException {
        String bucketName = objectInfo.getString("bucketName");
        String key        = objectInfo.getString("key");
        String version    = objectInfo.has("version") ? objectInfo.getString("version") : null;
        
        if (anyNullOrEmpty(key)) {
            throw new ZOSException("Invalid key name provided", INVALID_PARAMS);
        }
        
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try{
            ZOSObject object = new ZOSObject();
            object.setKey(key);
            object.setBucket(bucket);
            // An empty version string is treated like no version, so the TTL then targets the
            // object without a version set.
            if (Strings.hasValue(version)) {
                if (!bucket.isVersioned()) {
                    throw new ZOSException(
                        String.format("Bucket %s is not versioned", bucketName),
                        BUCKET_NOT_VERSIONED
                    );
                }
                object.setVersion(version);
            }

            // getInt is used, so a ttl outside the int range makes getInt throw. A missing ttl
            // becomes 0 and is rejected. 60 itself is accepted and 59 is not.
            long ttl = objectInfo.has("ttl") ? objectInfo.getInt("ttl") : 0;
            if (ttl < 60L) {
                throw new ZOSException(
                    String.format("ttl value should be greater than %d ", 60L),
                    ZOSException.ErrorCode.INVALID_TTL_VALUE
                );
            }
        	objectService.updateTTL(bucket,Collections.singletonList(object),ttl);
        }
        catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, PERSISTENCE_ERROR);
        }
    }

    public void updateElementTTL(UpdateElementTTLParams updateElementTTLParams) throws ZOSException {
        String elementName = updateElementTTLParams.getElementName();
       
        if (isNullOrEmpty(elementName)) {
            throw new ZOSException("Element name is required", INVALID_PARAMS);
        }

        JSONObject elementInfo = new JSONObject();
        elementInfo.put("bucketName", updateElementTTLParams.getBucketName());
        elementInfo.put("containerName", updateElementTTLParams.getContainerName());
        elementInfo.put("containerVersion", updateElementTTLParams.getContainerVersion());
        elementInfo.put("elementName", updateElementTTLParams.getElementName());
        elementInfo.put("ttl", updateElementTTLParams.getTtl());
        try {
            // The org.json put drops a key whose value is null, so a null container version leaves
            // has("containerVersion") false and the lookup goes by name only.
            ZOSContainer container = getContainerObject(elementInfo, !isNullOrEmpty(elementInfo.has("containerVersion") ? elementInfo.getString("containerVersion"):""));
            ZOSElement element = validateAndFindElement(container, elementInfo);
            element.setContainer(container);
            // The ttl is checked only after the container and element lookups, so a missing
            // container or element is reported before a bad ttl.
            long ttl = updateElementTTLParams.getTtl();
            if (ttl < 60L) {
                throw new ZOSException(
                    String.format("ttl value should be greater than %d ", 60L),
                    ZOSException.ErrorCode.INVALID_TTL_VALUE
                );
            }
            elementService.updateTTL(element, ttl);
        } catch (ZOSException e) {
            throw e;
        } catch (Exception e) {
            throw new ZOSException(
                "Exception occurred while updating element TTL" + elementInfo, e,
                PERSISTENCE_ERROR
            );
        }
    }

	public void removeAllObjects(String bucketName) throws ZOSException {
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try{
        	// Every object in the bucket is passed to the service in one call.
        	objectService.removeAllByBucket(bucket);
	    }
	    catch (StratusException e) {
	        throw new ZOSException("Exception occurred while trying to persist data", e, PERSISTENCE_ERROR);
	    }
    }
	
	public void restoreObjectsFromTrash(String bucketName,List<ObjectInfo> objectInfos) throws ZOSException {
		// A null or empty list is rejected before the bucket is looked up.
		if(objectInfos == null || objectInfos.isEmpty()) {
			throw new ZOSException("objectInfo list is null or empty",INVALID_PARAMS);
		}
		// At most 500 entries per call. 500 passes and 501 is rejected before the bucket is looked
		// up.
		if(objectInfos.size() > 500L) {
			throw new ZOSException(String.format("Number of keys [%d] is larger than the threshold value [%d]", objectInfos.size(),500L),INVALID_PARAMS);
		}
		ZOSBucket bucket=validateAndFindBucket(bucketName);
	    try {	    	
	        objectService.undoTrash(bucket, objectInfos);
	    }
	    catch (StratusException e) {
	        throw new ZOSException("Exception occurred while restoring objects from trash", e, PERSISTENCE_ERROR);
	    }
		
	}
 
	@Deprecated
    public List<String> listVersionsForKey(String bucketName, String key) throws ZOSException {
        // This overload returns only version ids and keeps the order given by the service; a null
        // summary list yields an empty list.
        if (isNullOrEmpty(key)) {
            throw new ZOSException("Invalid key name provided", INVALID_PARAMS);
        }
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {
            if (!bucket.isVersioned()) {
                throw new ZOSException(format("%s is not versioned", bucketName), BUCKET_NOT_VERSIONED);
            }

            ZOSObject object = new ZOSObject();
            object.setKey(key);
            object.setBucket(bucket);
            List<ZOSObjectSummary> objectSummaryList = objectService.findSummaryByObject(object);
            List<String> versions = new ArrayList<>();
            if(objectSummaryList != null){
                for(ZOSObjectSummary objectSummary:objectSummaryList){
                    versions.add(objectSummary.getVersionId());
                }
            }
            return versions;
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, PERSISTENCE_ERROR);
        }
    }

	public List<VersionSummary> listVersionsForKey(JSONObject objectInfo) throws ZOSException {

        String bucketName = objectInfo.getString("bucketName");
        String key        = objectInfo.getString("key");

        if (isNullOrEmpty(key)) {
            throw new ZOSException("Invalid key name provided", INVALID_PARAMS);
        }

        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try {
            if (!bucket.isVersioned()) {
                throw new ZOSException(format("%s is not versioned", bucketName), BUCKET_NOT_VERSIONED);
            }
            int startAt   = objectInfo.has("startAt") ? objectInfo.getInt("startAt") : 0;
            int maxKeys   = objectInfo.has("maxKeys") ? objectInfo.getInt("maxKeys") : 500;
            // Too large a maxKeys is clamped to 500 rather than rejected. startAt is passed
            // through unchecked.
            if (maxKeys > 500) {
                maxKeys = 500;
            }
            
            long beforeEpoch;
            // A missing beforeEpoch is sent as 0.
            if (objectInfo.has("beforeEpoch"))
            	beforeEpoch = objectInfo.getLong("beforeEpoch");
            else
            	beforeEpoch = 0;

            List<VersionSummary> versionSummaries = objectService.findVersionsForKey(bucket, key, startAt, maxKeys,beforeEpoch);
            // The first entry of the first page is the latest version
            if(versionSummaries != null && versionSummaries.size() > 0 && startAt == 0) {
                // Later pages never mark an entry as latest, because their first entry is not the
                // newest version.
                versionSummaries.get(0).setLatest(true);
            }
            return versionSummaries;
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while reading persisted data", e, PERSISTENCE_ERROR);
        }
    }

    private AuthInfo getCurrentSessionInfo() {
        if (AuthManager.getInstance().isUserSessionInvolved()) {
            return AuthManager.getInstance().getCurrentTokenInfo();
        }
        return null;
    }

	public ZOSContainer createContainer(JSONObject containerInfo) throws ZOSException {
		// Delegates with no metadata; the cast fixes the overload chosen for the null argument.
		return createContainer(containerInfo, (JSONObject)null);
	}
	
    public ZOSContainer createContainer(JSONObject containerInfo, JSONObject metadata) throws ZOSException {
        // A missing containerName becomes "" and is rejected the same way as an empty one.
        String containerName = containerInfo.has("containerName") ? containerInfo.getString("containerName") : "";
        if (isNullOrEmpty(containerName)) {
            throw new ZOSException("Container name is required", INVALID_PARAMS);
        }

        try{
            // isValidKeyName signals a bad name by throwing IllegalArgumentException; its message
            // is passed on with INVALID_CONTAINER_NAME.
            objectService.isValidKeyName(containerName);
        }
        catch (IllegalArgumentException e) {
            throw new ZOSException(e.getMessage() , INVALID_CONTAINER_NAME);
        }

        String bucketName = containerInfo.has("bucketName") ? containerInfo.getString("bucketName") : "";
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        
        String containerVersion = containerInfo.has("containerVersion") ? containerInfo.getString("containerVersion") : "";

        // Falls back to the session user, or "NA" when no user session is involved
        String uploadedBy = containerInfo.optString("owner", null);
        if (uploadedBy == null) {
            if (AuthManager.getInstance().isUserSessionInvolved()) {
                uploadedBy = AuthManager.getInstance().getCurrentUser().getZuid();
            } else {
                uploadedBy = "NA";
            }
        }
        
        int versionType = containerInfo.has("versionType") ? containerInfo.getInt("versionType") : 0;
        
        ZOSContainer container = null;
        try {
            // Uniqueness is checked by name alone, so an existing container of any version blocks
            // creation.
            container = containerService.lookupByName(containerName, bucket);
            if (container != null) {
                throw new ZOSException("Container With this name already exists for this bucket", CONTAINER_ALREADY_EXISTS);
            }
            
        	container = new ZOSContainer(containerName, bucket.getName());
        	container.setBucketId(bucket.getId());
        	container.setGuid(bucket.getGuid());
        	// The owner is 0 when parseLong gives an empty result, as for the "NA" fallback, while
        	// uploadedBy keeps the text form.
        	container.setOwner(parseLong(uploadedBy).orElse(0L));
        	container.setUploadedBy(uploadedBy);
        	container.setVersionType(versionType);
        	container.setGrid(bucket.getGrid());
        	container.setResourceId(UIDService.monotonicID());
        	container.setDataspaceId(bucket.getDataspaceId());
        	container.setDefaultEncryptionEnabled(bucket.isDefaultEncryptionEnabled());
        	// ttl is read with getInt, so a value outside the int range makes getInt throw.
        	long ttl = containerInfo.has("ttl") ? containerInfo.getInt("ttl") : -1L;
        	// Any negative ttl, not just the -1 default, is treated as absent and leaves the
        	// container without a ttl; 0 through 59 are rejected.
        	if (ttl > -1) {
	            if (ttl < 60L) {
	                throw new ZOSException(
	                    format("ttl value should be greater than %d ", 60L),
	                    ZOSException.ErrorCode.INVALID_TTL_VALUE
	                );
	            }
	            // ttl is stored as the epoch second at which the container becomes deletable
	            ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
	            ZonedDateTime deletableDate = zdt.plusSeconds(ttl);
	            // toEpochSecond does not depend on the system zone, so for a current time of
	            // 1,000,000 and a ttl of 3600 the stored value is 1,003,600.
	            long deleteEpoch = deletableDate.toEpochSecond();
	            container.setTtl(deleteEpoch);
	        }
        	if(Strings.isNullOrEmpty(containerVersion)) {
        		// A generated version id is lowercased. A supplied containerVersion is stored
        		// exactly as given.
        		container.setVersionId(UIDService.monotonicID().toLowerCase());
        	}
        	else {
        		container.setVersionId(containerVersion);
        	}
        	container.setCreatedAt(System.currentTimeMillis());
        	
        	// A null sequence id is an internal failure, not a persistence one, so it gets
        	// SDK_INTERNAL_ERROR.
        	Long sequenceId = containerService.generateId();
        	if (sequenceId == null) {
        	    throw new ZOSException("Unable to generate sequence Id", SDK_INTERNAL_ERROR);
        	}
        	container.setContainerId(sequenceId);
        	container.setBucket(bucket);
        	
        	// metadata is null when called through the single-argument overload.
        	return containerService.addContainer(container, metadata);
        }
        catch (StratusException e) {
            throw new ZOSException("Exception occurred while creating container " + containerInfo, e, PERSISTENCE_ERROR);
        }
    }

	public ZOSContainer getContainer(JSONObject containerInfo) throws ZOSException {
        ZOSContainer container = null;
        try {
            String containerVersion = containerInfo.has("containerVersion") ? containerInfo.getString("containerVersion") : "";
            container = getContainerObject(containerInfo, !isNullOrEmpty(containerVersion));

            // Metadata is fetched only when retrieveMeta is present and true; otherwise the
            // container has none set.
            if(containerInfo.has("retrieveMeta") && containerInfo.getBoolean("retrieveMeta")) {
                JSONObject meta = containerService.getMetadataByContainerId(container.getContainerId());
                container.setUserMetadata(meta);
            }
            
            return container;
        }
        catch (StratusException e) {
            throw new ZOSException("Exception during getContainer " + containerInfo, e, CONTAINER_NOT_FOUND);
        }
    }
    
	public void renameContainer(JSONObject containerInfo) throws ZOSException {
        String bucketName = containerInfo.has("bucketName") ? containerInfo.getString("bucketName") : "";
        if (isNullOrEmpty(bucketName)) {
            throw new ZOSException("Bucket name is required", INVALID_PARAMS);
        }
        
        String containerName = containerInfo.has("containerName") ? containerInfo.getString("containerName") : "";
        if (isNullOrEmpty(containerName)) {
            throw new ZOSException("Container name is required", INVALID_PARAMS);
        }
        
        String renameTo = containerInfo.has("renameTo") ? containerInfo.getString("renameTo") : "";
        if (isNullOrEmpty(renameTo)) {
            throw new ZOSException("New container name is required", INVALID_PARAMS);
        }
        
        try {
        	objectService.isValidKeyName(renameTo);
        }
        catch (IllegalArgumentException e) {
            throw new ZOSException(e.getMessage() , INVALID_CONTAINER_NAME);
        }
        
        try {
            ZOSBucket bucket = validateAndFindBucket(bucketName);
            
            // The new name is checked before the old one, so renaming a container to its own name
            // fails with CONTAINER_ALREADY_EXISTS, and a taken target is reported even when the
            // source is missing.
            ZOSContainer newContainer = containerService.lookupByName(renameTo, bucket);
            if (newContainer != null) {
                throw new ZOSException(
                		format("Container with the provided new name - [%s] already exists in the bucket - [%s].", renameTo, bucketName),
                		CONTAINER_ALREADY_EXISTS
                );
            }
            
            ZOSContainer oldContainer = containerService.lookupByName(containerName, bucket);
            if (oldContainer == null) {
                throw new ZOSException(
                		format("No container exists with the provided container name - [%s] in the bucket - [%s].", containerName, bucketName),
                		CONTAINER_NOT_FOUND
                );
            }
            // The update time is set on the object handed to the rename, not stored separately.
            oldContainer.setUpdatedAt(System.currentTimeMillis());
            ContainerElementTxnWrapper txnWrapper = ComponentRegistry.resolve(ContainerElementTxnWrapper.class);
            txnWrapper.renameContainer(oldContainer, renameTo);
            LOG.info(format("Container name [%s] is renamed successfully to [%s]", oldContainer.getContainerName(), renameTo));
        }
        catch (IllegalArgumentException e) {
            throw new ZOSException(e.getMessage() , INVALID_CONTAINER_NAME);
        }
        catch (StratusException e) {
            throw new ZOSException("Exception during rename container " + containerInfo, e, PERSISTENCE_ERROR);
        }

    }
    

    public List<ZOSElement> listElements(JSONObject containerInfo) throws ZOSException {
        try {
            String containerVersion = containerInfo.has("containerVersion") ? containerInfo.getString("containerVersion") : "";
            ZOSContainer container = getContainerObject(containerInfo, !isNullOrEmpty(containerVersion));
            return elementService.getElements(container);
        }
        catch (Exception e) {
            throw new ZOSException("Exception during listElements " + containerInfo, e, PERSISTENCE_ERROR);
        }
    }

    /**
     * When lookByVersion is true a non-empty containerVersion is required. When it is false any
     * containerVersion is ignored. The returned container always has its bucket attached.
     */
    private ZOSContainer getContainerObject(JSONObject containerInfo, boolean lookByVersion) throws ZOSException {
        String containerName = containerInfo.has("containerName") ? containerInfo.getString("containerName") : "";
        if (isNullOrEmpty(containerName)) {
            throw new ZOSException("Container name is required", INVALID_PARAMS);
        }
        
        String bucketName = containerInfo.has("bucketName") ? containerInfo.getString("bucketName") : "";
        if (isNullOrEmpty(bucketName)) {
            throw new ZOSException("Bucket name is required", INVALID_PARAMS);
        }
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        
        ZOSContainer container = null;
        try {
            if (lookByVersion) {
                String containerVersion = containerInfo.has("containerVersion") ? containerInfo.getString("containerVersion") : "";
                if (isNullOrEmpty(containerVersion)) {
                    throw new ZOSException("Container Version is required", INVALID_PARAMS);
                }
                container = containerService.lookupByNameAndVersion(containerName, containerVersion, bucket);
            }
            else {
                container = containerService.lookupByName(containerName, bucket);
            }
            
            if (container == null) {
                throw new ZOSException("No such container exists", CONTAINER_NOT_FOUND);
            }
        }
        catch (StratusException e) {
            throw new ZOSException("Exception during getContainerObject", e, PERSISTENCE_ERROR);
        }
        
        container.setBucket(bucket);
        return container;
    }

    public int getContainerVersionCount(JSONObject containerInfo) throws ZOSException {
        // Always resolves the container by name, even when a containerVersion is supplied.
        ZOSContainer container = getContainerObject(containerInfo, false);
        
        try {
            return containerService.getContainerVersionCount(container);
        }
        catch (StratusException e) {
            throw new ZOSException("Exception during getContainerVersionCount", e, PERSISTENCE_ERROR);
        }
    }

    public ContainerMetrics getContainerMetrics(GetContainerMetricsParams containerParams) throws ZOSException {
        ZOSBucket bucket = validateAndFindBucket(containerParams.getBucketName());
        try {
            ZOSContainer container;
            // The container version is optional here; without it the lookup is by name only.
            if(containerParams.getContainerVersion().isPresent()) {
               container = containerService.lookupByNameAndVersion(containerParams.getContainerName(), containerParams.getContainerVersion().get(),  bucket);
            } else {
               container = containerService.lookupByName(containerParams.getContainerName(),  bucket);
            }
            if (container == null) {
                throw new ZOSException("No such container exists", CONTAINER_NOT_FOUND);
            }
            
            // Only the size is reported, read by the container id found above.
            long containerSize = containerService.getContainerLength(container.getContainerId());

            return ContainerMetrics.builder()
                    .withSizeBytes(containerSize)
                    .build();
        }
        catch (StratusException e) {
            throw new ZOSException("Exception during getContainerMetrics", e, PERSISTENCE_ERROR);
        }
    }

    public List<ZOSContainer> listAllContainerVersions(JSONObject containerInfo) throws ZOSException {
        
        String containerName = containerInfo.has("containerName") ? containerInfo.getString("containerName") : "";
        // Unlike other container reads, this passes the bucket name straight to the service and
        // does not look the bucket up first.
        if (isNullOrEmpty(containerName)) {
            throw new ZOSException("Container name is required", INVALID_PARAMS);
        }
        
        String bucketName = containerInfo.has("bucketName") ? containerInfo.getString("bucketName") : "";
        if (isNullOrEmpty(bucketName)) {
            throw new ZOSException("Bucket name is required", INVALID_PARAMS);
        }
        
        int offset = containerInfo.has("offset") ? containerInfo.getInt("offset") : 0;
        int limit = containerInfo.has("limit") ? containerInfo.getInt("limit") : 100;
        
        // Limits above 100 are capped and negative offsets become 0; a limit of zero or below is
        // passed on unchanged.
        if (limit > 100) {
            limit = 100;
        }
        if (offset < 0) {
            offset = 0;
        }
        
        List<ZOSContainer> containerList = null;
        try {
            // Without versionType the service receives null for that argument.
            if(containerInfo.has("versionType")) {
            	int versionType = containerInfo.getInt("versionType");
            	containerList = containerService.listAllVersions(containerName, bucketName, offset, limit, versionType);
            }else {
            	containerList = containerService.listAllVersions(containerName, bucketName, offset, limit,null);
            }
        }
        catch (StratusException e) {
            throw new ZOSException("Exception during listAllContainerVersions " + containerInfo, e, PERSISTENCE_ERROR);
        }
        
        return containerList;
    }

    /**
     * Only the bucket name is checked for emptiness here; the name goes to the service without a
     * bucket lookup.
     */
    public List<ZOSContainer> listAllContainersInBucket(JSONObject bucketInfo) throws ZOSException {
        String bucketName = bucketInfo.has("bucketName") ? bucketInfo.getString("bucketName") : "";
        if (isNullOrEmpty(bucketName)) {
            throw new ZOSException("Bucket Name is required", INVALID_PARAMS);
        }
        
        int offset = bucketInfo.has("offset") ? bucketInfo.getInt("offset") : 0;
        int limit = bucketInfo.has("limit") ? bucketInfo.getInt("limit") : 100;
        
        if (limit > 100) {
            limit = 100;
        }
        if (offset < 0) {
            offset = 0;
        }
        
        List<ZOSContainer> containerList = null;
        try {
            containerList = containerService.listAllContainersInBucket(bucketName, offset, limit);
        }
        catch (StratusException e) {
            throw new ZOSException("Exception during listAllContainersInBucket" + bucketInfo, e, PERSISTENCE_ERROR);
        }
        
        return containerList;
    }
}
