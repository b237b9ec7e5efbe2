package com.zoho.zos.sdk.application;

import com.adventnet.dfs.ClientType;
import com.zoho.stratus.util.Strings;
import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ElementOperation;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ContainerElementTxnWrapper;
import com.zoho.zos.commons.service.ContainerService;
import com.zoho.zos.commons.service.ElementService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.commons.service.StorageService;
import com.zoho.zos.commons.service.UIDService;
import com.zoho.zos.commons.service.impl.DfsService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.application.auth.AuthManager;
import com.zoho.zos.sdk.application.exception.ZOSException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Application-facing service for working with buckets, containers and elements in object storage.
 */
public class ClientStorageService {

    private final static Logger LOG = Logger.getLogger(ClientStorageService.class.getName());

    /**
     * These services are resolved once per instance, when the instance is constructed.
     */
    private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
    private final ObjectService objectService = ComponentRegistry.resolve(ObjectService.class);
    private final ContainerService containerService = ComponentRegistry.resolve(ContainerService.class);
    private final ElementService elementService = ComponentRegistry.resolve(ElementService.class);


    /**
     * Removes the container from the bucket.<br/>
     * <br/>
     * JSONObject {@code containerInfo} should contain the following keys.
     * <ul>
     *     <li> {@code bucketName}</li>
     *     <li> {@code containerName}</li>
     *     <li> {@code containerVersion}(optional)</li>
     *     <li> {@code purge}</li>
     * </ul>
     * <em>Note:</em> Set purge flag ({@code true} or {@code false}) if the container is to be removed from
     * storage instantly.<br/>
     *
     * @param containerInfo JSONObject containing information on the container to be deleted
     * @throws ZOSException thrown when an exception occurs
     */
    public void removeContainer(JSONObject containerInfo) throws ZOSException {
        try {
            ZOSBucket bucket = validateAndFindBucket(containerInfo.optString("bucketName",""));
            String containerVersion = containerInfo.optString("containerVersion","");
            boolean removeAllVersions = false;
            final ZOSContainer container;
            // In a versioned bucket, the request's version decides which version is found and
            // whether all versions go.
            if(bucket.isVersioned()) {
                container = getContainerObject(containerInfo, isLookUpByVersion(containerVersion));
                removeAllVersions = isRemoveAllVersions(container, containerVersion);
            }
            else {
                // In a non-versioned bucket, any "containerVersion" is ignored: lookup is by name
                // and every version is removed.
                container = getContainerObject(containerInfo, false);
                removeAllVersions = true;
            }
            boolean deleteContainerInstantly = containerInfo.optBoolean("purge", false);
            // Purge returns here, so the transactional removal and metadata cleanup below run only
            // when "purge" is false or absent.
            if (deleteContainerInstantly) {
                purgeContainer(bucket, container, removeAllVersions);
                return;
            }
            container.setBucket(bucket);
            ContainerElementTxnWrapper txnWrapper = ComponentRegistry.resolve(ContainerElementTxnWrapper.class);
            txnWrapper.removeContainer(container, removeAllVersions, System.currentTimeMillis());
            // Metadata is dropped only after the transactional removal has succeeded. It covers
            // every version or only this container ID, matching the removal scope.
            if (removeAllVersions) {
                containerService.removeMetadataForAllVersions(container);
            } else {
                containerService.removeMetadata(container.getContainerId());
            }
            LOG.info("Container " + containerInfo + "removed successfully");
        } catch (StratusException e) {
            throw new ZOSException("Exception during container deletion " + containerInfo, e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    /**
     * Update container
     *
     * JSONObject should contain the following elements
     *   {
     *     "bucketName": "container_bucket",                // container's parent bucket
     *     "containerName": "container1",                   // container name - which has to be updated
     *     "sourceVersion": "1293892013",                   // if blank or 'top', the top version will be chosen
     *     "containerVersion": "1293892^24",                // version ID for the new version, generated if blank
     *     "versionType": 1                                 // version type of the new version
     *      "ttl" : 700 // in seconds, at least 60          // no ttl when absent
     *   }
     * @param containerInfo JSONObject containing information on the container to be updated
     * @return ZOSContainer the new container version
     * @throws ZOSException thrown when an exception occurs
     */
    public ZOSContainer updateContainer(JSONObject containerInfo) throws ZOSException {
        return updateContainer(containerInfo, null);
    }

    /**
     * Update container
     *
     * JSONObject should contain the following elements
     *   {
     *     "bucketName": "container_bucket",                // container's parent bucket
     *     "containerName": "container1",                   // container name - which has to be updated
     *     "sourceVersion": "1293892013",                   // if blank or 'top', the top version will be chosen
     *     "containerVersion": "1293892^24",                // version ID for the new version, generated if blank
     *     "versionType": 1                                 // version type of the new version
     *      "ttl" : 700 // in seconds, at least 60          // no ttl when absent
     *   }
     * @param containerInfo JSONObject containing information on the container to be updated
     * @param metadata describing information about the container
     * @return ZOSContainer the new container version
     * @throws ZOSException thrown when an exception occurs
     */

    public ZOSContainer updateContainer(JSONObject containerInfo, JSONObject metadata) throws ZOSException {
        ZOSContainer container = null;
        try {
            String containerName = containerInfo.has("containerName") ? containerInfo.getString("containerName") : "";
            if (Strings.isNullOrEmpty(containerName)) {
                throw new ZOSException("Container name is required", ZOSException.ErrorCode.INVALID_PARAMS);
            }
            String bucketName = containerInfo.has("bucketName") ? containerInfo.getString("bucketName") : "";
            ZOSBucket bucket = validateAndFindBucket(bucketName);
            if (!bucket.isVersioned()) {
                throw new ZOSException("Versioning is disabled for bucket. Cannot update container.", ZOSException.ErrorCode.BUCKET_NOT_VERSIONED);
            }
            String sourceVersion = containerInfo.has("sourceVersion") ? containerInfo.getString("sourceVersion") : "";
            // An empty "sourceVersion" or "top" (in any case) takes the top version; anything else
            // must name an existing version.
            if (!Strings.isNullOrEmpty(sourceVersion) && !sourceVersion.equalsIgnoreCase("top")) {
                container = containerService.lookupByNameAndVersion(containerName, sourceVersion, bucket);
            } else {
                container = containerService.lookupByName(containerName, bucket);
            }
            if (container == null) {
                throw new ZOSException("No such container exists", ZOSException.ErrorCode.CONTAINER_NOT_FOUND);
            }
            // Elements are read while the container still holds the source version's identity; the
            // resource ID, version ID and container ID are overwritten below, so this call must
            // stay before them.
            List<ZOSContainerElement> containerElements = elementService.getContainerElements(container);
            container.setResourceId(UIDService.monotonicID());
            String containerVersion = containerInfo.has("containerVersion") ? containerInfo.getString("containerVersion") : "";
            if (Strings.isNullOrEmpty(containerVersion)) {
                // A generated version ID is lower-cased; a caller-supplied one is stored as given.
                container.setVersionId(UIDService.monotonicID().toLowerCase());
            } else {
                container.setVersionId(containerVersion);
            }
            // Without "versionType", the new version keeps the source version's type.
            int versionType = containerInfo.has("versionType") ? containerInfo.getInt("versionType") : container.getVersionType();
            container.setVersionType(versionType);
            // Clears any TTL copied from the source version, so the new version expires only when
            // "ttl" is given in this request.
            container.setTtl(0L);
            // Absent "ttl" becomes -1 and means no expiry; any negative value is also ignored.
            // Values 0 to 59 are rejected, and 60 is accepted. The value is read with getInt, so
            // it must fit in an int.
            long ttl = containerInfo.has("ttl") ? containerInfo.getInt("ttl") : -1L;
            if (ttl > -1L) {
                if (ttl < 60L) {
                    throw new ZOSException(String.format("ttl value should be greater than %d ", Long.valueOf(60L)), ZOSException.ErrorCode.INVALID_TTL_VALUE);
                }
                // The result is epoch seconds, so the zone does not change it. For example, ttl
                // 700 stores now plus 700 seconds.
                ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
                ZonedDateTime deletableDate = zdt.plusSeconds(ttl);
                long deleteEpoch = deletableDate.toEpochSecond();
                container.setTtl(deleteEpoch);
            }
            container.setCreatedAt(System.currentTimeMillis());
            Long containerId = containerService.generateId();
            // A null ID from the generator aborts the update before anything is written.
            if (containerId == null) {
                throw new ZOSException("Unable to generate sequence Id", ZOSException.ErrorCode.SDK_INTERNAL_ERROR);
            }
            container.setContainerId(containerId);
            container.setBucket(bucket);
            ContainerElementTxnWrapper txnWrapper = ComponentRegistry.resolve(ContainerElementTxnWrapper.class);
            // The new version is written together with the source version's elements and the given
            // metadata, which is null for the one-argument overload.
            txnWrapper.addContainerWithElements(container, containerElements, metadata);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while updating container " + containerInfo, e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
        // This is the same object that was looked up, now carrying the new version's identity.
        return container;
    }

    /**
     *  Update container metadata
     *   Sample JSONObject
     *   {
     *          "bucketName" : "container_bucket",                         // container's parent bucket
     *          "containerName": "container1",                          // the container which the method has to work on.
     *         "containerVersion": "1293892013", // optional, looks up that version when present
     *   }
     *
     * @param containerInfo JSONObject contains container and bucket information (should not be null or empty)
     * @param metadata JSONObject mentions about the data part associated with containers
     * @throws ZOSException thrown when an exception occured
     */
    public void updateContainerMetadata(JSONObject containerInfo, JSONObject metadata) throws ZOSException {
        // Version lookup follows the mere presence of the key, so an empty "containerVersion"
        // still selects lookup by version.
        boolean lookupByVersion = containerInfo.has("containerVersion");
        // This lookup is outside the try, so its ZOSException reaches the caller unwrapped.
        ZOSContainer container = getContainerObject(containerInfo, lookupByVersion);
        try {
            containerService.updateMetadata(container.getContainerId(), metadata);
        } catch (StratusException e) {
            throw new ZOSException("Unable to update metadata for container", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    /**
     *
     *<b>Creates a new element in a container.</b><br/>
     * <br/>
     * The JSONObject param 'elementInfo' may contain the fields below.<br />
     *
     * elementInfo:-<br />
     * <pre>
     * {
     * 	"elementName": <mandatory>'element_name', // less than 255 characters
     * 	"bucketName": <mandatory>'bucket_name',
     * 	"containerName": <mandatory>'container_name',
     * 	"containerVersion" : "12344455654522",
     * 	"owner": <optional>"UPLOADER",
     * 	"encryptionId": 6436804000047605, // optional, not together with encryptionCSK
     * 	"encryptionCSK": "...", // optional, not together with encryptionId
     * 	"compress": true, // optional, true by default
     * 	"replicationCount": 3, // optional
     * 	"drwrite": true, // optional
     * 	"contentType": "text/html; charset=utf-8", // optional
     * 	"contentLength": 0, // optional
     * 	"ttl": 700, // optional, in seconds, at least 60
     * 	"enterpriseClientType" : <optional>5
     * }
     * </pre>
     *
     * @param elementInfo – JSONObject containing details about the element
     * @param includeStreamToWrite flag to indicate whether to include stream to write
     * @return ZOSElement which holds element information
     * @throws ZOSException thrown when an exception occurs
     */
    public ZOSElement createElement(JSONObject elementInfo, boolean includeStreamToWrite) throws ZOSException {

        String elementName = elementInfo.has("elementName") ? elementInfo.getString("elementName") : "";
        if (Strings.isNullOrEmpty(elementName)) {
            throw new ZOSException("Element name is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        ZOSBucket bucket = validateAndFindBucket(elementInfo.optString("bucketName"));
        String containerVersion = elementInfo.has("containerVersion") ? elementInfo.getString("containerVersion") : "";
        // The container is resolved before the name is checked, so a missing container is reported
        // ahead of a bad name.
        ZOSContainer container = getContainerObject(elementInfo, !Strings.isNullOrEmpty(containerVersion));
        // The limit is inclusive: 255 characters pass and 256 fail.
        if (elementName.length() > 255) {
            throw new ZOSException("Element name should contain less than 255 characters", ZOSException.ErrorCode.INVALID_KEY);
        }
        if (!objectService.isValidKeyName(elementName)){
            throw new ZOSException("Key name contains one or more invalid characters", ZOSException.ErrorCode.INVALID_ELEMENT_NAME);
        }
        return addElement(bucket,elementInfo,elementName,container, ElementOperation.ADD_ELEMENT, includeStreamToWrite);
    }


    /**
     * Update an existing element. Used only for versioned buckets. For non-versioned buckets use the 'replaceElement'
     * API. The JSONObject elementInfo takes the same keys as for 'createElement'.
     *
     * @param elementInfo – JSONObject containing details about the element
     * @return ZOSElement which holds element information
     * @throws ZOSException thrown when an exception occurs
     */

    public ZOSElement updateElement(JSONObject elementInfo) throws ZOSException {

        ZOSBucket bucket = validateAndFindBucket(elementInfo.optString("bucketName"));

        // Only versioned buckets can be updated; non-versioned buckets go through replaceElement.
        if (!bucket.isVersioned()) {
            throw new ZOSException("Cannot update elements for non-versioned buckets", ZOSException.ErrorCode.BUCKET_NOT_VERSIONED);
        }

        String elementName = elementInfo.has("elementName") ? elementInfo.getString("elementName") : "";

        if (Strings.isNullOrEmpty(elementName)) {
            throw new ZOSException("Element name is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        String containerVersion = elementInfo.has("containerVersion") ? elementInfo.getString("containerVersion") : "";

        try {

            ZOSContainer container = getContainerObject(elementInfo, !Strings.isNullOrEmpty(containerVersion));

            return addElement(bucket, elementInfo, elementName, container, ElementOperation.UPDATE_ELEMENT, true);

        } catch (ZOSException e) {
            throw e;
        } catch (Exception e) {
            throw new ZOSException("Exception occurred while updating element " + elementInfo, e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }


    /**
     * Replace an existing element. The JSONObject elementInfo takes the same keys as for 'createElement'.
     *
     * @param elementInfo – JSONObject containing details about the element
     * @return ZOSElement which holds element information
     * @throws ZOSException thrown when an exception occurs
     */
    public ZOSElement replaceElement(JSONObject elementInfo) throws ZOSException {
        String elementName = elementInfo.has("elementName") ? elementInfo.getString("elementName") : "";
        if (Strings.isNullOrEmpty(elementName)) {
            throw new ZOSException("Element name is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        ZOSBucket bucket = validateAndFindBucket(elementInfo.optString("bucketName"));
        String containerVersion = elementInfo.has("containerVersion") ? elementInfo.getString("containerVersion") : "";
        try {
            ZOSContainer container = getContainerObject(elementInfo, !Strings.isNullOrEmpty(containerVersion));

            return addElement(bucket, elementInfo, elementName, container, ElementOperation.REPLACE_ELEMENT, true);

        } catch (ZOSException e) {
            throw e;
        } catch (Exception e) {
            throw new ZOSException("Exception occurred while replacing element " + elementInfo, e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    /**
     * Remove elements from container.<br/>
     * <br/>
     * The JSONObject elementInfo should have keys like :- "bucketName", "containerName", "containerVersion",
     * "elementName"<br/>
     *
     * @param elementInfo JSONObject containing information on the ZOSElement to be deleted
     * @throws ZOSException thrown when an exception occurs
     */
    public void removeElement(JSONObject elementInfo) throws ZOSException {
        String containerVersion = elementInfo.optString("containerVersion");
        String elementName = elementInfo.optString("elementName");
        // An empty name fails with IllegalArgumentException rather than ZOSException.
        if (Strings.isNullOrEmpty(elementName)) {
            throw new IllegalArgumentException("Element name is either invalid or empty");
        }
        // Non-versioned buckets always look up by name and remove every version of the element.
        boolean isRemoveAllVersions = true;
        boolean lookUpByVersion = false;
        try {
            ZOSBucket bucket = validateAndFindBucket(elementInfo.optString("bucketName"));
            if (bucket.isVersioned()) {
                lookUpByVersion = isLookUpByVersion(containerVersion);
            }
            ZOSContainer container = getContainerObject(elementInfo, lookUpByVersion);
            ContainerElementTxnWrapper txnWrapper = ComponentRegistry.resolve(ContainerElementTxnWrapper.class);
            if (bucket.isVersioned()) {
                isRemoveAllVersions = isRemoveAllVersions(container, containerVersion);
            }
            container.setBucket(bucket);
            txnWrapper.removeContainerElement(container, elementName, isRemoveAllVersions, System.currentTimeMillis());

        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while removing element " + elementInfo, e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }


    }

    /**
     * Rename element
     *
     * {
     * 	 "bucketName" : bucket_name,       // container's parent bucket
     * 	 "containerName": container_name,          // the container to be manipulated
     * 	 "elementName": application.txt, //old element name
     * 	 "renameTo":"terms-service.txt", // new element name
     * 	}
     *
     * @param elementInfo
     * @throws ZOSException
     */
    public void renameElement(JSONObject elementInfo) throws ZOSException {
        String bucketName = elementInfo.optString("bucketName");
        String containerName = elementInfo.optString("containerName");
        String oldElementName = elementInfo.optString("elementName");
        String newElementName = elementInfo.optString("renameTo");
        if (Strings.isNullOrEmpty(oldElementName)) {
            throw new ZOSException("Element name is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        if (!objectService.isValidKeyName(newElementName)){
            throw new ZOSException("new element name contains one or more invalid characters", ZOSException.ErrorCode.INVALID_ELEMENT_NAME);
        }
        if (Strings.isNullOrEmpty(containerName)) {
            throw new ZOSException("Container name is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        ZOSContainer container = null;
        try {
            container = containerService.lookupByName(containerName, bucket);
        } catch (StratusException e) {
            throw new ZOSException(e);
        }

        if (container == null) {
            throw new ZOSException("No such container exists", ZOSException.ErrorCode.BUCKET_NOT_FOUND);
        }

        if (Strings.isNullOrEmpty(newElementName)) {
            throw new ZOSException("Replacing name for the element is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        try {
            // An element already holding the target name blocks the rename. The StratusException
            // thrown here is caught just below and reported as PERSISTENCE_ERROR.
            ZOSElement elementName = elementService.getElement(container, newElementName);
            if (elementName != null) {
                throw new StratusException(String.format("Cannot rename element, element by the name [%s] already exists", newElementName));
            }
        } catch (Exception e) {
            throw new ZOSException("Exception occured while renaming element", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
        if (Strings.isNullOrEmpty(bucketName)) {
            throw new ZOSException("Bucket name is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        try {
            ContainerElementTxnWrapper txnWrapper = ComponentRegistry.resolve(ContainerElementTxnWrapper.class);
            txnWrapper.renameContainerElement(bucket, oldElementName, newElementName, containerName);
        } catch (StratusException e) {
            throw new ZOSException("Exception occured while renaming element", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
    }

    private ZOSElement addElement(ZOSBucket bucket, JSONObject elementInfo, String elementName, ZOSContainer container ,ElementOperation operation , boolean includeStreamToWrite) throws ZOSException {

        ZOSElement existingElement = null;

        try {
            existingElement = elementService.getElement(container, elementName);
        } catch (StratusException e) {
            throw new ZOSException(e);
        }

        // ADD requires that no element of this name exists; UPDATE and REPLACE require that one
        // does. Any other operation passes both checks.
        if (existingElement != null && operation == ElementOperation.ADD_ELEMENT) {
            throw new ZOSException("Element already exists", ZOSException.ErrorCode.ELEMENT_ALREADY_EXISTS);
        }

        if ((existingElement == null) && (operation == ElementOperation.UPDATE_ELEMENT || operation == ElementOperation.REPLACE_ELEMENT)) {
            throw new ZOSException("Element not found", ZOSException.ErrorCode.ELEMENT_NOT_FOUND);
        }

        ZOSElement element = null;

        // ADD and UPDATE build a fresh element with new resource and version IDs. REPLACE reloads
        // the stored element and keeps its IDs, marking it as an overwrite.
        if(operation != ElementOperation.REPLACE_ELEMENT) {
            element = new ZOSElement(elementName);
            element.setCreatedAt(System.currentTimeMillis());
            element.setResourceId(UIDService.monotonicID());
            element.setVersionId(UIDService.monotonicID().toLowerCase());
        } else {
            try {
                element = elementService.getElement( container, elementName);
	        element.setUpdatedAt(System.currentTimeMillis());
                element.setOverwrite(true);
            } catch (StratusException st) {
                throw new ZOSException(st);
            }
        }

        // A missing "owner" falls back to the session user's ZUID, or to "NA" when no user session
        // is involved.
        String uploadedBy = elementInfo.optString("owner",null);

        if (uploadedBy == null) {
            if(AuthManager.getInstance().isUserSessionInvolved()) {
                uploadedBy = AuthManager.getInstance().getCurrentUser().getZuid();
            } else {
                uploadedBy = "NA";
            }
        }

        // When the owner string does not parse as a long (for example "NA"), the numeric owner is
        // 0. uploadedBy still keeps the original string.
        element.setOwner(parseLong(uploadedBy).orElse(0L));
        element.setUploadedBy(uploadedBy);

        if (configurationService.isEARConfigured()) {
            // -1 marks an absent "encryptionId", so an explicit -1 is treated as if the key were
            // missing.
            long encryptionId = elementInfo.has("encryptionId") ? elementInfo.getLong("encryptionId") : -1L;
            String clientProvidedEncryptionKey = elementInfo.has("encryptionCSK") ? elementInfo.getString("encryptionCSK") : null;

            if (encryptionId != -1L && clientProvidedEncryptionKey != null) {
                throw new ZOSException("Only provide a single encryption id", ZOSException.ErrorCode.FILE_ENCRYPTION_ERROR);
            }

            // The order of precedence is an explicit ID, then a client key, then the container's
            // default encryption, then no encryption.
            if (encryptionId != -1L) { // user is passing encryption id
                LOG.info("Encryption ID found");
                element.defaultEncryption(encryptionId);
            } else if (clientProvidedEncryptionKey != null) { // user is passing csk
                LOG.info("Encryption CSK found");
                element.cskEncryption(clientProvidedEncryptionKey);
            } else if (container.isDefaultEncryptionEnabled()) { // encrypt by default
                String dataspaceId;
                // The container's own dataspace ID wins over the current one. Either way it must
                // be a decimal number, or Long.parseLong below throws NumberFormatException.
                if (container.getDataspaceId() != null) {
                    dataspaceId = container.getDataspaceId();
                } else {
                    dataspaceId = getCurrentDataspaceId()
                            .orElseThrow(() -> new ZOSException(
                                    "unable to detect dataspaceId for encryption :: 'encryptionId' is required in elementInfo",
                                    ZOSException.ErrorCode.INVALID_PARAMS));
                }
                LOG.info("Default encryption enabled for container :: using current dataspace ID as encryption ID");
                long encryptionID = Long.parseLong(dataspaceId);
                element.defaultEncryption(encryptionID);
            } else {
                LOG.warning("No Encryption ID or CSK provided :: Skipping encryption");
                element.noEncryption();
            }
        } else {
            LOG.info("Encryption service is disabled :: Skipping encryption key checks");
            element.noEncryption();
        }

        // Compression is on unless "compress" is false. When it is off, no compression type is
        // set.
        boolean compress = elementInfo.has("compress") ? elementInfo.getBoolean("compress") : true;
        element.setCompressed(compress);

        if(compress) element.setCompressionType(CompressionType.GZIP);

        int replicationCount = elementInfo.has("replicationCount") ? elementInfo.getInt("replicationCount") : 3;
        // The cast keeps only the low 16 bits. For example, 65539 becomes 3 and 40000 becomes
        // -25536.
        element.setReplicationCount((short) replicationCount);

        // DR write defaults to true when "drwrite" is absent.
        boolean drWrite = elementInfo.has("drwrite") ? elementInfo.getBoolean("drwrite") : true;
        element.setRemoteWrite(drWrite);

        String contentType = elementInfo.has("contentType") ? elementInfo.getString("contentType") : "application/octet-stream";
        element.setContentType(contentType);

        // A missing "contentLength" records size 0.
        long contentLength = elementInfo.has("contentLength") ? elementInfo.getLong("contentLength") : 0L;
        element.setSize(contentLength);

        long ttl = elementInfo.has("ttl") ? elementInfo.getInt("ttl") : -1L;
        if (ttl > -1L) {
            if (ttl < 60L) {
                throw new ZOSException(String.format("ttl value should be greater than %d ", Long.valueOf(60L)), ZOSException.ErrorCode.INVALID_TTL_VALUE);
            }
            ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
            ZonedDateTime deletableDate = zdt.plusSeconds(ttl);
            long deleteEpoch = deletableDate.toEpochSecond();
            element.setTtl(deleteEpoch);
        }
        element.setBucketId(container.getBucketId());
        element.setContainerName(container.getContainerName());
        element.setContainer(container);

        if (bucket != null) {
            // Each element gets its own randomly chosen partition of the bucket.
            element.setPartitionId(bucket.getRandomPartitionID());
        }

        try {
            // Only new elements get a fresh element ID. REPLACE keeps the stored element's ID, so
            // the write lands on the same element.
            if (operation != ElementOperation.REPLACE_ELEMENT) {
                Long elementId = elementService.generateId();
                if (elementId == null) {
                    throw new ZOSException("Unable to generate sequence Id", ZOSException.ErrorCode.SDK_INTERNAL_ERROR);
                }
                element.setElementId(elementId);
            }

            // Without a stream, the element is returned with its ID and settings but no bucket and
            // no output stream. Nothing is stored by this method on that path.
            if(!includeStreamToWrite) {
                return element;
            }

            element.setBucket(bucket);
            StorageService storageService = this.getStoreForWrite(elementInfo, element, operation);
            // The returned element carries an open output stream for the caller to write the
            // content into.
            final ZOSOutputStream out = storageService.store(configurationService.getEarRefreshToken());
            element.setElementData(out);
        } catch (StorageException e) {
            // The storage error code is first given to the rate-limit check. Any other storage
            // failure is wrapped as a plain ZOSException.
            checkRateLimitException(e.getErrorCode(), "Rate limit exceeded while adding element in the container");
            throw new ZOSException(e);
        } catch (StratusException e) {
            throw new ZOSException("Exception occurred while creating dfs element", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
        }
        return element;
    }

    private StorageService getStoreForWrite(JSONObject elementInfo, ZOSElement element, ElementOperation operation) throws StorageException {
        int enterpriseClientType = elementInfo.has("enterpriseClientType") ? elementInfo.getInt("enterpriseClientType") : -1;
        // Only a positive "enterpriseClientType" selects a client-typed store. A value of 0, a
        // negative value, or an absent key uses the default store.
        if(enterpriseClientType  > 0) {
            return new DfsService(element, configurationService.getServiceId(), ClientType.getClientType(enterpriseClientType), operation);
        }
        return new DfsService(element, configurationService.getServiceId(), true, operation);
    }

    @Deprecated
    public ZOSElement getElement(JSONObject elementInfo) throws ZOSException {
        String containerVersion = elementInfo.has("containerVersion") ? elementInfo.getString("containerVersion") : "";
        // -1 marks an absent "decryptionId"; null marks an absent "decryptionCSK".
        long decryptionId = elementInfo.has("decryptionId") ? elementInfo.getLong("decryptionId") : -1L;
        String decryptionCSK = elementInfo.has("decryptionCSK") ? elementInfo.getString("decryptionCSK") : null;

        try {
            ZOSContainer container = this.getContainerObject(elementInfo, !Strings.isNullOrEmpty(containerVersion));
            ZOSElement element = this.validateAndFindElement(container, elementInfo);
            this.setContentStreamForElement(element, container, decryptionId, decryptionCSK);
            return element;
        } catch (StratusException e) {
            throw new ZOSException(e);
        }
    }

}
