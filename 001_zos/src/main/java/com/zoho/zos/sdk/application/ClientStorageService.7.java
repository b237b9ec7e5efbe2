package com.zoho.zos.sdk.application;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.stratus.bridge.SignatureException;
import com.zoho.stratus.bridge.SignatureUtils;
import com.zoho.stratus.bridge.SignerV1;
import com.zoho.stratus.bridge.SignerV2;
import com.zoho.stratus.util.Strings;
import com.zoho.stratus.util.Temporals;
import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.GetAllElementsContentParams;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.CombineAllElementsParams;
import com.zoho.zos.commons.entity.element.GetElementParams;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.element.ZipElements;
import com.zoho.zos.commons.entity.element.ZipElementsPayload;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.entity.object.ZipMultipleObjects;
import com.zoho.zos.commons.entity.object.ZipMultipleObjectsSummary;
import com.zoho.zos.commons.entity.object.ZipObjects;
import com.zoho.zos.commons.entity.object.ZipObjectsPayload;
import com.zoho.zos.commons.exceptions.CipherException;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.preview.PreviewEngineService;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ContainerService;
import com.zoho.zos.commons.service.ElementService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.commons.service.StorageService;
import com.zoho.zos.commons.service.UIDService;
import com.zoho.zos.commons.service.impl.DfsService;
import com.zoho.zos.commons.service.impl.DfsStorageService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.commons.storage.ZOSInputStream;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.application.auth.AuthManager;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;

public class ClientStorageService {

    private static final Logger LOG = Logger.getLogger(ClientStorageService.class.getName());

    /**
     * Services are resolved from the registry once per instance.
     */
    private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
    private final BucketService bucketService = ComponentRegistry.resolve(BucketService.class);
    private final ObjectService objectService = ComponentRegistry.resolve(ObjectService.class);
    private final ContainerService containerService = ComponentRegistry.resolve(ContainerService.class);
    private final ElementService elementService = ComponentRegistry.resolve(ElementService.class);

    public ZOSElement getElement(GetElementParams elementParams) throws ZOSException{

        String bucketName = elementParams.getBucketName();
        String containerName = elementParams.getContainerName();
        String containerVersion = elementParams.getContainerVersion();

        // The bucket is checked before the container lookup, so an unknown bucket fails before any
        // container or element is read.
        ZOSBucket bucket = validateAndFindBucket(bucketName);
        try{
            ZOSContainer container = containerService.lookupByNameAndVersion(containerName, containerVersion, bucket);
            if(container == null) 
                throw new ZOSException("No such container exists", ZOSException.ErrorCode.CONTAINER_NOT_FOUND);

            ZOSElement element = elementService.getElement(container, elementParams.getElementName());
            if(element == null)
                throw new ZOSException("No such element exists", ZOSException.ErrorCode.ELEMENT_NOT_FOUND);
            // Content streams are attached using the given decryption id or CSK before the element
            // is returned.
            setContentStreamForElement(element, container, elementParams.getDecryptionId(), elementParams.getDecryptionCSK());
            return element;
        }catch (StratusException e) {
            throw new ZOSException(e);
        }
    }

    public ZOSElement headElement(JSONObject elementInfo) throws ZOSException {

        ZOSElement element = null;

        // A missing elementName becomes "" and is rejected as INVALID_PARAMS.
        String elementName = elementInfo.has("elementName") ? elementInfo.getString("elementName") : "";

        if(Strings.isNullOrEmpty(elementName)){
            throw new ZOSException("Element name is required", ZOSException.ErrorCode.INVALID_PARAMS);
        }

        String containerVersion = elementInfo.has("containerVersion") ? elementInfo.getString("containerVersion") : "";

        try {
            // Whether a container version was given decides how the container is looked up.
            ZOSContainer container = getContainerObject(elementInfo, !Strings.isNullOrEmpty(containerVersion));

            element = elementService.getElement(container, elementName);
            if(element == null) {
                throw new ZOSException("No such element exists", ZOSException.ErrorCode.ELEMENT_NOT_FOUND);
            }

            return element;
        } catch (StratusException e) {
            throw new ZOSException(e);
        }
    }

    public InputStream getAllElementContent(GetAllElementsContentParams getAllElementsContentParams) throws ZOSException{

        List<ZOSInputStream> inputStreams = new ArrayList<>();

        JSONObject containerInfo = new JSONObject();
        containerInfo.put("bucketName", getAllElementsContentParams.getBucketName());
        containerInfo.put("containerName", getAllElementsContentParams.getContainerName());
        containerInfo.put("containerVersion", getAllElementsContentParams.getContainerVersion());

        // The bucket, container name and version travel through a JSON object so the shared
        // container lookup can be reused.
        ZOSContainer container = getContainer(containerInfo);
        try {
            List<ZOSElement> elements = elementService.getElements(container);
            setContentStreamForElements(container, elements, getAllElementsContentParams.getDecryptionId(), getAllElementsContentParams.getDecryptionCSK());

            // The streams are taken from the container's elements after content streams are
            // attached. An order provider may reorder them, and an empty list yields a stream that
            // ends at once.
            inputStreams = (getAllElementsContentParams.getOrderProvider() != null
                    ? getAllElementsContentParams.getOrderProvider().apply(container.getElements())
                    : container.getElements())
                    .stream()
                    .map(ZOSElement::getElementContent)
                    .collect(Collectors.toList());

        } catch (StratusException e) {
            throw new ZOSException(e);
        }
        return new SequenceInputStream(Collections.enumeration(inputStreams));
    }

    public ZOSObject combineAllElements(CombineAllElementsParams combineInfo) throws ZOSException{


        ZOSOutputStream out = null;
        ZOSInputStream inputStream = null;
        JSONObject containerMetadata = new JSONObject();

        // The key is checked before any bucket or container lookup.
        if (!objectService.isValidKeyName(combineInfo.getObjectKey()))
            throw new ZOSException("Key name contains one or more invalid characters", ZOSException.ErrorCode.INVALID_KEY);

        ZOSBucket bucket = validateAndFindBucket(combineInfo.getBucketName());

        try {
            ZOSContainer container = containerService.lookupByNameAndVersion(combineInfo.getContainerName(), combineInfo.getContainerVersion(), bucket);
            if(container == null)
                throw new ZOSException("No such container found", ZOSException.ErrorCode.CONTAINER_NOT_FOUND);

            List<ZOSElement> elements;
            List<ZOSInputStream> inputStreams = new ArrayList<>();
            elements = elementService.getElements(container);
            for(int i = 0;i < elements.size();i++){
                ZOSElement element = elements.get(i);
                // Encryption settings are put on the element before it is handed to DfsService, so
                // the fetch below can decrypt it. SSE_ZOS needs a decryption id from the provider,
                // SSE_C needs a customer key; a missing value fails the whole combine.
                if(element.isEncrypted()){

                    if(!configurationService.isEARConfigured())
                        throw new ZOSException("trying to fetch an encrypted element, but no encryption agent is running to decrypt the file", ZOSException.ErrorCode.ENCRYPTION_SERVICE_ERROR);
                    LOG.info("element in container encrypted using the CSK");

                    if(element.getEncryptionType() == EncryptionType.SSE_ZOS){
                        Optional<Long> decryptionIdOptional = getDecryptionIdForElement(combineInfo.getDecryptionIdProvider(), element, container);
                        long decryptionId = decryptionIdOptional.orElseThrow(() -> new ZOSException("unable to obtain a decryptionId for decryption :: 'decryptionIdProvider' is required in CombineAllElementsParams", ZOSException.ErrorCode.INVALID_PARAMS));
                        element.setUseCSKForEncryption(false);
                        element.setEncryptionId(decryptionId);
                    }else if(element.getEncryptionType() == EncryptionType.SSE_C){
                        Optional<String> decryptionCskOptional = getProvidedDecryptionCsk(combineInfo.getDecryptionCskProvider(),element);
                        String decryptionCsk = decryptionCskOptional.orElseThrow(() -> new ZOSException("Error decrypting file :: Invalid decryption key", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED));
                        element.setUseCSKForEncryption(true);
                        element.setCustomerSuppliedEncryptionKey(decryptionCsk);
                    }
                }
                StorageService storageService = new DfsService(element, configurationService.getServiceId());                
                ZOSInputStream elementStream = storageService.fetch(configurationService.getEarRefreshToken());
                // Compressed elements are unwrapped here, so the joined stream is always
                // uncompressed bytes; the object's own compression comes only from isCompress.
                if(element.isCompressed()){
                    inputStreams.add(new ZOSInputStream(new GZIPInputStream(elementStream), false));
                }
                else{
                    inputStreams.add(elementStream);
                }
            }
            // Element streams are read one after another in the order getElements returned them,
            // so the object's bytes are the elements joined in that order.
            InputStream allElementsContent = new SequenceInputStream(Collections.enumeration(inputStreams));
            inputStream = new ZOSInputStream(allElementsContent);
            ZOSObject object = new ZOSObject();

            // In an unversioned bucket an existing key is a conflict unless overwrite is set. Then
            // the stored object is reused, keeping its id, which is why generateId is skipped
            // below. Versioned buckets always get a fresh object.
            if (!bucket.isVersioned()) {
                ZOSObject existingObject = objectService.find(bucket, combineInfo.getObjectKey(), null);
                if (existingObject != null) {
                    if (!combineInfo.isOverwrite()) {
                        throw new ZOSException("Key already exists in bucket", ZOSException.ErrorCode.KEY_CONFLICT);
                    }
                    object = existingObject;
                    object.setOverwrite(true);
                    object.setUpdatedAt(System.currentTimeMillis());
                }
            }

            // The bucket's dataspace id wins; otherwise the current service org's id is used.
            // Either way it must parse as a long, or NumberFormatException escapes.
            if (bucket.isDefaultEncryptionEnabled()) {
                String dataspaceId;
                if(bucket.getDataspaceId()!=null){
                    dataspaceId = bucket.getDataspaceId();
                }
                else{
                    Optional<String> encryptionIdOptional = getCurrentDataspaceId();
                    dataspaceId = encryptionIdOptional.orElseThrow(() -> new ZOSException("unable to detect dataspaceId for encryption :: 'encryptionId' is required in CombineAllElementsParams", ZOSException.ErrorCode.INVALID_PARAMS));
                }
                object.defaultEncryption(Long.parseLong(dataspaceId));
            }

            object.setCompressed(combineInfo.isCompress());
            if (combineInfo.isCompress())
                object.setCompressionType(CompressionType.GZIP);

            if(combineInfo.isRetrieveContainerMetadata()) {

                containerMetadata = containerService.getMetadataByContainerId(container.getContainerId());
                object.setObjectUserMetadata(convertContainerMetadataToObjectMetadata(containerMetadata));
            }

            object.setKey(combineInfo.getObjectKey());
            object.setVersion(UIDService.monotonicID().toLowerCase());
            object.setBucket(bucket);

            if (!object.isOverwrite()) {
                object.setId(objectService.generateId());
            }

            object.setCreatedAt(Temporals.currentTimestamp());
            object.setUploadedAt(System.currentTimeMillis());
            object.setResourceId(UIDService.monotonicID());
            object.setPartitionId(bucket.getRandomPartitionID());

            //Calculating TTL
            if(combineInfo.getTtl() != -1L) {
                if (combineInfo.getTtl() < 60)
                    throw new ZOSException(String.format("ttl value should be greater than %d ", 60), ZOSException.ErrorCode.INVALID_TTL_VALUE);

                ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
                ZonedDateTime deletableDate = zdt.plusSeconds(combineInfo.getTtl());
                long deleteEpoch = deletableDate.toEpochSecond();
                object.setTtl(deleteEpoch);
            }

            // Without an owner, the session user's zuid is used, else "NA". "NA" does not parse as
            // a number, so the numeric owner becomes 0.
            String uploadedBy = combineInfo.getOwner();
            if(uploadedBy == null) {
                if(AuthManager.getInstance().isUserSessionInvolved())
                    uploadedBy = AuthManager.getInstance().getCurrentUser().getZuid();
                else
                    uploadedBy = "NA";
            }
            object.setUploadedBy(uploadedBy);
            object.setOwner(parseLong(uploadedBy).orElse(0L));

            StorageService storageService = new DfsStorageService(object, configurationService.getServiceId());
            storageService.setUserMetadata(object.getObjectUserMetadata(), false);
            JSONObject objectInfo = new JSONObject();
            // enterpriseClientType is sent only when set; -1 means not given.
            if(combineInfo.getEnterpriseClientType() != -1)
                objectInfo.put("enterpriseClientType", combineInfo.getEnterpriseClientType());
            out = getStoreForWrite(objectInfo, object).store(configurationService.getEarRefreshToken());
            copy(inputStream, out);
            return object;
        }catch (IOException e) {
            throw new ZOSException("Error occured while writing object", ZOSException.ErrorCode.PERSISTENCE_ERROR);
        } catch (StorageException e) {
            // A rate-limit code is turned into its own error here before the general wrap.
            checkRateLimitException(e.getErrorCode(), "Rate limit exceeded while combining all elements");
            throw new ZOSException(e);
        } catch (StratusException e) {
            throw new ZOSException(e);
        }finally {
            // The output is closed first, so the written object is finished before the source
            // streams (and through them each element stream) are released.
            try {
                if(out != null) {
                    out.close();
                }
                if(inputStream != null) {
                    inputStream.close();
                }
            }catch (IOException e){
                LOG.info("cannot close streams" + e.getStackTrace().toString());
            }
        }
    }

    /**
     * Copies until end of stream in 8 KB chunks. It neither flushes nor closes; the caller owns
     * both streams.
     */
    void copy(InputStream source, OutputStream target) throws IOException {
        byte[] buf = new byte[8192];
        int length;
        while ((length = source.read(buf)) != -1) {
            target.write(buf, 0, length);
        }
    }

    public String doSign(ZOSBucket bucket, String objectKey)  throws ZOSException{
        // Signed content is "bucketName/objectKey"; for bucket "docs" and key "a/b.txt" it is
        // "docs/a/b.txt".
        final String signatureContent = new StringBuilder().append(bucket.getName()).append("/").append(objectKey).toString();

        try {
            return SignatureUtils.sign(configurationService.getServiceName(), signatureContent, configurationService.getClientSecretKey());
        } catch (SignatureException e) {
            throw new ZOSException(e);
        }
    }

    public String doSign(ZOSBucket bucket)  throws ZOSException{
        try {
            // Only the bucket name is signed, so this signature is the same for every key in the
            // bucket.
            return SignatureUtils.sign(configurationService.getServiceName(), bucket.getName(), configurationService.getClientSecretKey());
        } catch (SignatureException e) {
            throw new ZOSException(e);
        }
    }

    /**
     * Create a pre-signed signature for a bucket.
     *
     * @param bucket
     * @param expirySeconds
     * @param headers
     * @return signature
     * @throws ZOSException
     */
    public String doSign(ZOSBucket bucket, int expirySeconds, LinkedHashMap<String, String> headers) throws ZOSException {

        try {
            validateSignatureExpiryTime(expirySeconds);
            // The signing time is the current clock, and expiry is checked before any signing.
            SignerV1 signatureUtils = new SignerV1(bucket.getName(), System.currentTimeMillis(), expirySeconds, headers);
            return signatureUtils.doSign(configurationService.getServiceName(), configurationService.getClientSecretKey());
        } catch (SignatureException e) {
            throw new ZOSException(e);
        }
    }

    /**
     * Create a pre-signed signature for an object key in a bucket.
     *
     * @param bucket
     * @param expirySeconds
     * @param headers
     * @return signature
     * @throws ZOSException
     */
    public String doSign(ZOSBucket bucket, String objectKey, int expirySeconds, LinkedHashMap<String, String> headers) throws ZOSException {
        try {
            validateSignatureExpiryTime(expirySeconds);
            SignerV2 signatureUtils = new SignerV2(bucket.getName(), objectKey, System.currentTimeMillis(), expirySeconds, headers);
            return signatureUtils.doSign(configurationService.getServiceName(), configurationService.getClientSecretKey());
        } catch (SignatureException e) {
            throw new ZOSException(e);
        }
    }

    /***
     * Create a pre-signed signature with payload.
     * @param bucket
     * @param expirySeconds
     * @param headers
     * @param jsonPayload
     * @return signature
     * @throws ZOSException
     */
    public String doSign(ZOSBucket bucket, int expirySeconds, LinkedHashMap<String, String> headers, JSONObject jsonPayload) throws ZOSException {
        try {
            validateSignatureExpiryTime(expirySeconds);
            // The signature covers the minified text of the payload, not jsonPayload.toString() as
            // it stands.
            String payload = minify(jsonPayload.toString());
            SignerV1 signatureUtils = new SignerV1(bucket.getName(), System.currentTimeMillis(), expirySeconds, headers, payload);
            return signatureUtils.doSign(configurationService.getServiceName(), configurationService.getClientSecretKey());
        } catch (SignatureException e) {
            throw new ZOSException(e);
        } catch (JsonProcessingException e) {
            // A payload that cannot be minified is raised unchecked, not as ZOSException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Both limits are measured from now, so the check compares expiryInSeconds with maxExpiryDays
     * * 86400. With a limit of 7 days, 604800 seconds passes and 604801 is rejected.
     */
    private void validateSignatureExpiryTime(int expiryInSeconds) throws ZOSException {
        int maxExpiryDays = this.configurationService.getPreSignedUrlMaxExpiryDays();

        Instant maxAllowedExpiry = Instant.now().plus(maxExpiryDays, ChronoUnit.DAYS);

        Instant givenExpiry = Instant.now().plus(expiryInSeconds, ChronoUnit.SECONDS);

        if (givenExpiry.isAfter(maxAllowedExpiry)) {
            throw new ZOSException(String.format("Expiry cannot be greater than {%s} days", maxExpiryDays) , ZOSException.ErrorCode.INVALID_PARAMS);
        }
    }

    public InputStream getObjectContent(ZOSObject object, JSONObject jsonPayload) throws ZOSException {

        String bucketName = object.getBucket().getName();
        String key = object.getKey();

        try {

            // Encrypted objects need jsonPayload and a running encryption agent. SSE_ZOS takes
            // "decryptionId", and -1 (absent) falls back to the bucket's dataspace id, then to a
            // fresh lookup of the bucket by name. SSE_C needs "decryptionCSK".
            if(object.isEncrypted()) {
                if(jsonPayload == null){
                    throw new ZOSException("Json payload is null", ZOSException.ErrorCode.NO_CONTENT);
                }

                if(!configurationService.isEARConfigured())
                    throw new ZOSException("trying to fetch an encrypted object, but no encryption agent is running to decrypt the file", ZOSException.ErrorCode.ENCRYPTION_SERVICE_ERROR);
                LOG.info("Object content encrypted");

                if(object.getEncryptionType() == EncryptionType.SSE_ZOS){
                    long decryptionKey = jsonPayload.optLong("decryptionId", -1L);
                    if(decryptionKey == -1L){
                        if(Strings.hasValue(object.getBucket().getDataspaceId())){
                            decryptionKey = Long.parseLong(object.getBucket().getDataspaceId());
                        }
                        else{
                            ZOSBucket zosBucket = null;
                            try {
                                zosBucket = bucketService.lookupByName(bucketName);
                            } catch (StratusException stratusException) {
                                throw new ZOSException("unable to detect dataspaceId for decryption :: 'decryptionId' is required in elementInfo", ZOSException.ErrorCode.INVALID_PARAMS);
                            }
                            decryptionKey = Long.parseLong(zosBucket.getDataspaceId());
                        }
                    }
                    object.setUseCSKForEncryption(false);
                    object.setEncryptionId(decryptionKey);
                }else if(object.getEncryptionType() == EncryptionType.SSE_C){
                    String clientDecryptionKey = jsonPayload.optString("decryptionCSK", null);
                    if(clientDecryptionKey == null)
                        throw new ZOSException("Error decrypting file :: Invalid decryption key", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
                    object.setUseCSKForEncryption(true);
                    object.setCustomerSuppliedEncryptionKey(clientDecryptionKey);
                }
            }
            StorageService storageService = new DfsStorageService(object , configurationService.getServiceId());

            ZOSInputStream rawInputStream = storageService.fetch(configurationService.getEarRefreshToken());

            InputStream contentInputStream = rawInputStream;
            // Only GZIP and DEFLATE are unwrapped; any other compression type is returned as
            // stored, even when decompress is true.
            if (jsonPayload.getBoolean("decompress")) {
                switch (object.getCompressionType()){
                    case GZIP:
                        contentInputStream = new GZIPInputStream(rawInputStream);
                        break;
                    case DEFLATE:
                        contentInputStream = new InflaterInputStream(rawInputStream);
                        break;
                }
            }

            return contentInputStream;

        } catch (IOException e) {
            throw new ZOSException(e);
        } catch (StorageException e) {
            // Rate limits are checked before DFS_ERROR is mapped to NO_CONTENT; anything else is
            // wrapped as is.
            checkRateLimitException(e.getErrorCode(), "Rate limit exceeded while getting object content");
            if(e.getErrorCode() == StorageException.ErrorCode.DFS_ERROR) {
                throw new ZOSException(String.format("DFS error occurred while downloading file %s from bucket %s", key, bucketName), ZOSException.ErrorCode.NO_CONTENT);
            }
            throw new ZOSException(e);
        }
    }

    public void zipMultipleElements(ZipElementsPayload payload, OutputStream os) throws ZOSException {
        ZipElements zipElements = new ZipElements();
        try {
            zipElements.zipMultipleElements(payload, os);
        }catch (IOException e){
            throw new ZOSException(e);
        }
    }

    /**
     * @deprecated Use {@link #zipMultipleObjectsWithToken(ZipObjectsPayload, OutputStream)} instead.
     */
    @Deprecated
    public void zipMultipleObjects(ZipObjectsPayload payload, OutputStream os) throws ZOSException {
        ZipObjects zipObjects = new ZipObjects();
        try {
            zipObjects.zipMultipleObjects(payload, os);
        }catch (IOException e){
            throw new ZOSException(e);
        }
    }

    public ZipMultipleObjectsSummary zipMultipleObjectsWithToken(ZipObjectsPayload payload, OutputStream os) throws ZOSException {
        ZipMultipleObjects zipObjects = new ZipMultipleObjects();
        try {
            return zipObjects.zipMultipleObjectsWithToken(payload, os);
        }catch (ZOSException | IOException | CipherException | PersistenceException e){
            throw new ZOSException(e);
        }
    }

    /**
     * Resolved on each call, not cached in a field.
     */
    public PreviewEngineService getPreviewEngineService() {
        return ComponentRegistry.resolve(PreviewEngineService.class);
    }


    /**
     * Empty when no service org is bound to the current request.
     */
    private Optional<String> getCurrentDataspaceId() {
        ServiceOrg currentServiceOrg = IAMUtil.getCurrentServiceOrg();
        if(currentServiceOrg != null){
            return Optional.of(currentServiceOrg.getZsoid());
        }
        return Optional.empty();
    }

    /**
     * Empty for null, blank or non-numeric input, because Long.parseLong throws
     * NumberFormatException for all of these.
     */
    private static Optional<Long> parseLong(String string) {
        try {
            return Optional.of(Long.parseLong(string));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

}
