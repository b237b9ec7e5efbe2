package com.zoho.zos.sdk.application;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.stratus.util.Strings;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.commons.entity.object.ListObjectsParams;
import com.zoho.zos.commons.entity.object.ZOSObjectKeyNameValidator;
import com.zoho.zos.commons.exceptions.CipherException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ContainerElementTxnWrapper;
import com.zoho.zos.commons.service.ContainerService;
import com.zoho.zos.commons.service.ElementService;
import com.zoho.zos.commons.service.StorageService;
import com.zoho.zos.commons.service.impl.DfsService;
import com.zoho.zos.commons.storage.StorageException;
import com.zoho.zos.commons.storage.ZOSInputStream;
import com.zoho.zos.commons.util.Ciphers;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.request.MoveElementParams;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class ClientStorageService {

	private static final Logger LOG = Logger.getLogger(ClientStorageService.class.getName());
	private final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
	private final BucketService bucketService = ComponentRegistry.resolve(BucketService.class);
	private final ContainerService containerService = ComponentRegistry.resolve(ContainerService.class);
	private final ElementService elementService = ComponentRegistry.resolve(ElementService.class);
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();


	private Optional<Long> getDecryptionIdForElement(Function<ZOSElement, Long> provider, ZOSElement element, ZOSContainer zosContainer){
		// A value from the caller's provider wins. Without one, default encryption falls back to
		// the current dataspace id, which must be numeric.
		Optional<Long> providedDecryptionId = getProvidedDecryptionId(provider, element);
		if (providedDecryptionId.isPresent()){
			return providedDecryptionId;
		}
		if (zosContainer.isDefaultEncryptionEnabled()){
			return getCurrentDataspaceId().map(Long::parseLong);
		}
		return Optional.empty();
	}

	private Optional<Long> getProvidedDecryptionId(Function<ZOSElement, Long> provider, ZOSElement element) {
		// A null provider, or one that returns null for this element, both mean "not provided".
		if (provider == null) {
			return Optional.empty();
		}
		Long decryptionId = provider.apply(element);
		return Optional.ofNullable(decryptionId);
	}

	private Optional<String> getProvidedDecryptionCsk(Function<ZOSElement, String> provider, ZOSElement element) {
		if (provider == null) {
			return Optional.empty();
		}
		String decryptionCsk = provider.apply(element);
		return Optional.ofNullable(decryptionCsk);
	}

	private ZOSBucket validateAndFindBucket(String bucketName) throws ZOSException {
		if (Strings.anyNullOrEmpty(bucketName)) {
			throw new ZOSException("Invalid bucket name provided", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		ZOSBucket bucket = null;
		try {
			bucket = bucketService.lookupByName(bucketName);
			if (bucket == null) {
				throw new ZOSException(String.format("%s bucket does not exist", bucketName), ZOSException.ErrorCode.BUCKET_NOT_FOUND);
			}
		} catch (StratusException e) {
			throw new ZOSException(e);
		}
		return bucket;
	}

	private ZOSElement validateAndFindElement(ZOSContainer container, JSONObject elementInfo) throws ZOSException, StratusException {
		// A missing elementName key is treated the same as an empty one.
		String elementName = elementInfo.has("elementName") ? elementInfo.getString("elementName") : "";
		if (Strings.isNullOrEmpty(elementName)) {
			throw new ZOSException("Element name is required", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		ZOSElement element = elementService.getElement(container, elementName);
		if (element == null) {
			throw new ZOSException("No such element exists", ZOSException.ErrorCode.ELEMENT_NOT_FOUND);
		}
		return element;
	}

	private String convertContainerMetadataToObjectMetadata(JSONObject containerMetadata) {
		Iterator<String> keys = containerMetadata.keys();
		String objectMetadata = "";
		while (keys.hasNext()) {
			String key = keys.next();
			// Produces "k1=v1;k2=v2;" with a trailing separator. An empty object yields "", and
			// the order follows the JSONObject's key iteration.
			objectMetadata += key + "=" + containerMetadata.get(key) + ";";
		}
		return objectMetadata;
    }

	public boolean disableDefaultEncryptionInBucket(String bucketName) throws ZOSException {
		ZOSBucket bucket = validateAndFindBucket(bucketName);

		// Disabling is not idempotent; a bucket without default encryption is reported as an
		// error.
		if (!bucket.isDefaultEncryptionEnabled()) {
			throw new ZOSException(String.format("Default encryption is not enabled on this [%s] bucket", bucketName), ZOSException.ErrorCode.BUCKET_ENCRYPTION_NOT_ENABLED);
		}
		try {
			bucketService.disableDefaultEncryption(bucket);
		} catch (StratusException e) {
			throw new ZOSException("Exception occurred while persisting data", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
		return true;
	}

	private void setContentStreamForElements(ZOSContainer container, List<ZOSElement> elements, long decryptionId, String decryptionCSK) throws ZOSException {
		for (int i = 0; i < elements.size(); i++) {
			ZOSElement element = elements.get(i);
			setContentStreamForElement(element, container, decryptionId, decryptionCSK);
		}
        // The list is attached only after every element has loaded. A failure part-way leaves the
        // container untouched, but the earlier elements already hold open content streams.
        container.setElements(elements);
    }

	private void setContentStreamForElement(ZOSElement element, ZOSContainer container, long decryptionKey, String clientDecryptionKey) throws ZOSException {
		try {
			if (element.isEncrypted()) {
				if (!configurationService.isEARConfigured()) {
					throw new ZOSException("trying to fetch an encrypted element, but no encryption agent is running to decrypt the file", ZOSException.ErrorCode.ENCRYPTION_SERVICE_ERROR);
				}
				LOG.info("element content encrypted");
				if (element.getEncryptionType() == EncryptionType.SSE_ZOS) {
					// -1 means no explicit decryption id was supplied. An explicit id always takes
					// precedence over the container's default encryption.
					if (decryptionKey != -1) {
						element.setUseCSKForEncryption(false);
						element.setEncryptionId(decryptionKey);
					} else if (container.isDefaultEncryptionEnabled()) {
						String dataspaceId;
						// The container's own dataspace id is preferred. The current dataspace is
						// only a fallback, and the request fails when neither is known. The id
						// must parse as a long.
						if (container.getDataspaceId() != null) {
							dataspaceId = container.getDataspaceId();
						} else {
							dataspaceId = getCurrentDataspaceId().orElseThrow(() -> new ZOSException("unable to detect dataspaceId for decryption :: 'decryptionId' is required in elementInfo", ZOSException.ErrorCode.INVALID_PARAMS));
						}
						element.setUseCSKForEncryption(false);
						element.setEncryptionId(Long.parseLong(dataspaceId));
					}
				} else if(element.getEncryptionType() == EncryptionType.SSE_C) {
					// SSE_C content cannot be read without the customer key, so a missing key
					// fails before any fetch is attempted.
					if (clientDecryptionKey == null) {
						throw new ZOSException("Error decrypting file :: Invalid decryption key", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
					}
					element.setUseCSKForEncryption(true);
					element.setCustomerSuppliedEncryptionKey(clientDecryptionKey);
				}
			}
			element.setContainer(container);
			StorageService storageService = new DfsService(element, configurationService.getServiceId());
			ZOSInputStream inputStream = storageService.fetch(configurationService.getEarRefreshToken());
			// A null stream leaves the element's content unset rather than failing.
			if (inputStream != null) {
				// Compressed elements are wrapped so callers receive the decompressed bytes.
				if (element.isCompressed()) {
					element.setElementContent(new ZOSInputStream(new GZIPInputStream(inputStream), false));
				} else {
					element.setElementContent(inputStream);
				}
			}
		} catch (IOException e) {
			throw new ZOSException("Exception during fetching content from container " + container.getContainerName(), e, ZOSException.ErrorCode.CONTENT_FETCH_ERROR);
		} catch (StorageException e) {
			// Rate-limit failures are reported under their own error code; every other storage
			// failure is wrapped as is.
			checkRateLimitException(e.getErrorCode(), "Rate limit exceeded while getting container elements");
			throw new ZOSException(e);
		}
	}

    private static void checkRateLimitException(StorageException.ErrorCode errorCode, String message) throws ZOSException {
        if (errorCode == StorageException.ErrorCode.RATE_LIMIT_EXCEEDED) {
			throw new ZOSException(message, ZOSException.ErrorCode.RATE_LIMIT_EXCEEDED);
		}
    }

    private ListObjectsParams parseContinuationToken(ZOSBucket bucket,
													 ListObjectsParams listObjectsParams) throws CipherException, ZOSException {

		ListObjectsParams nextSetOfObjects = null;
		String decodedToken = Ciphers.deobfuscate(listObjectsParams.getContinuationToken(),
				bucket.getGuid(), bucket.getName());
		List<String> tokens = Strings.tokenizer(decodedToken, ':');
		// The decoded token holds nine colon-separated fields: bucket name, start offset,
		// beforeEpochMilli, prefix, sortBy, afterEpochMilli, contains, ascending flag and
		// retrieveMetadata flag. Anything shorter, or a token issued for another bucket, is
		// rejected.
		if (tokens.size() < 9 || !tokens.get(0).equals(bucket.getName())) {
			LOG.severe("continuationToken format is invalid");
			throw new ZOSException("Invalid continuation token passed", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		//beforeEpochMilli check
		String prevBeforeEpochMilli = tokens.get(2);
		// A zero beforeEpochMilli in the request means "not given", so the token's value is
		// accepted; any other value must match the token exactly.
		long beforeEpochMilliInRequest = listObjectsParams.getBeforeEpochMilli();
		if (beforeEpochMilliInRequest != 0
				&& !prevBeforeEpochMilli.equalsIgnoreCase(String.valueOf(beforeEpochMilliInRequest))) {
			throw new ZOSException("Invalid continuation token passed", ZOSException.ErrorCode.INVALID_TIME_RANGE_IN_CONTINUATION_TOKEN);
		}
		//prefix check
		String prevPrefix = tokens.get(3);
		// An empty prefix in the request likewise defers to the token, so a follow-up page may
		// omit the prefix.
		if (!listObjectsParams.getPrefix().isEmpty() && !prevPrefix.equals(listObjectsParams.getPrefix())) {
			throw new ZOSException("Invalid continuation token passed", ZOSException.ErrorCode.INVALID_PREFIX_IN_CONTINUATION_TOKEN);
		}
		//sortBy check
		String prevSortBy = tokens.get(4);
		// Unlike the filters above, sortBy is always compared, so every follow-up request must
		// repeat the original sort criterion.
		if (!prevSortBy.equalsIgnoreCase(listObjectsParams.getSortBy().name())) {
			throw new ZOSException("Invalid continuation token passed", ZOSException.ErrorCode.INVALID_SORT_CRITERIA_IN_CONTINUATION_TOKEN);
		}
		//afterEpochMilli check
		String preAfterEpochMilli = tokens.get(5);
		if (listObjectsParams.getAfterEpochMilli() != 0
				&& !preAfterEpochMilli.equalsIgnoreCase(String.valueOf(listObjectsParams.getAfterEpochMilli()))) {
			throw new ZOSException("Invalid continuation token passed", ZOSException.ErrorCode.INVALID_TIME_RANGE_IN_CONTINUATION_TOKEN);
		}
		//contains check
		String prevContains = tokens.get(6);
		if (!listObjectsParams.getContains().isEmpty()
				&& !prevContains.equalsIgnoreCase(listObjectsParams.getContains())) {
			throw new ZOSException("Invalid continuation token passed", ZOSException.ErrorCode.INVALID_CONTAINS_CRITERIA_IN_CONTINUATION_TOKEN);
		}

		String sortOrder = tokens.get(7);
		// Sort direction and retrieveMetadata are always compared. A missing or non-"true" token
		// field parses as false.
		if (listObjectsParams.isAscendingSort() != Boolean.parseBoolean(sortOrder)) {
			throw new ZOSException("Invalid continuation token passed", ZOSException.ErrorCode.INVALID_SORT_ORDER_IN_CONTINUATION_TOKEN);
		}

		String retrieveMeta = tokens.get(8);
		if (listObjectsParams.isRetrieveMetadata() != Boolean.parseBoolean(retrieveMeta)) {
			throw new ZOSException("Invalid continuation token passed", ZOSException.ErrorCode.RETRIEVE_METADATA_CRITERIA_MISMATCH);
		}
		// Every filter comes from the token, and the start offset comes from field 1. Only the
		// page size comes from the current request, so the caller may change it between pages.
		nextSetOfObjects = ListObjectsParams.builder()
				.withBucketName(tokens.get(0))
				.withPrefix(prevPrefix)
				.withSortBy(SortCriterion.valueOf(prevSortBy))
				.setContains(prevContains)
				.setAfterEpochMilli(Long.parseLong(preAfterEpochMilli))
				.setBeforeEpochMilli(Long.parseLong(prevBeforeEpochMilli))
				.setStartAt(Integer.parseInt(tokens.get(1)))
				.setNumberOfKeys(listObjectsParams.getNumberOfKeys())
				.isAscendingSort(Boolean.parseBoolean(sortOrder))
				.setRetrieveMetadata(Boolean.parseBoolean(retrieveMeta))
				.build();

		return nextSetOfObjects;
	}

	private boolean isSuccessStatus(int statusCode) {
		// Accepts the whole 2xx range, 200 to 299 inclusive.
		return statusCode >= 200 && statusCode <= 299;
	}

	private void validateKeyName(String keyName, ZOSException.ErrorCode errorCode) throws ZOSException {
		if (!ZOSObjectKeyNameValidator.isValid(keyName)) {
			throw new ZOSException("Invalid key name passed", errorCode);
		}
	}

    private boolean isRemoveAllVersions(ZOSContainer container, String containerVersion) throws StratusException {
		// "*" removes every version. A container with a single version is also removed entirely.
		// containerVersion must not be null.
		return containerVersion.equals("*") || containerService.getContainerVersionCount(container) == 1;
	}

	private boolean isLookUpByVersion(String containerVersion) {
		// Null, empty, "Top" in any case, and "*" all mean no specific version is requested.
		return Strings.hasLength(containerVersion) && !containerVersion.equalsIgnoreCase("Top") && !containerVersion.equals("*");
	}

	private boolean shouldRemoveAllVersions(ZOSBucket bucket, ZOSContainer container, String containerVersion) throws StratusException {
		// Unversioned buckets always remove everything, whatever version was asked for.
		if (!bucket.isVersioned()) {
			return true;
		}
		return containerVersion.equals("*") || containerService.getContainerVersionCount(container) == 1;
	}

	private String minify(String json) throws JsonProcessingException {
		// Parsing and re-serialising drops insignificant whitespace, e.g. "{ \"a\" : 1 }" becomes
		// "{\"a\":1}". Input that is not valid JSON throws.
		JsonNode tree = OBJECT_MAPPER.readTree(json);
		return OBJECT_MAPPER.writeValueAsString(tree);
	}

	public void moveElement(MoveElementParams moveElementParams) throws ZOSException {
		String bucketName = moveElementParams.getBucketName();
		String sourceContainerName = moveElementParams.getSourceContainerName();
		String destinationContainerName = moveElementParams.getDestinationContainerName();
		String destinationContainerVersion = moveElementParams.getDestinationContainerVersion();
		String elementName = moveElementParams.getElementName();
		ZOSBucket bucket = validateAndFindBucket(bucketName);
		ZOSContainer sourceContainer;
		try {
			sourceContainer = containerService.lookupByName(sourceContainerName, bucket);
			if (sourceContainer == null) {
				throw new ZOSException("Source container not found", ZOSException.ErrorCode.CONTAINER_NOT_FOUND);
			} else if (containerService.getContainerVersionCount(sourceContainer) > 1) {
				throw new ZOSException("Source container cannot have multiple versions", ZOSException.ErrorCode.MULTIPLE_VERSIONS_OF_CONTAINER_EXIST);
			}
		} catch (StratusException e) {
			throw new ZOSException("Error looking up source container", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
		ZOSContainer destinationContainer;
		try {
			// Without a version the destination is looked up by name alone; otherwise that exact
			// version must exist.
			if (Strings.isNullOrEmpty(destinationContainerVersion)) {
				destinationContainer = containerService.lookupByName(destinationContainerName, bucket);
			} else {
				destinationContainer = containerService.lookupByNameAndVersion(destinationContainerName, destinationContainerVersion, bucket);
			}
			if (destinationContainer == null) {
				throw new ZOSException("Destination container not found", ZOSException.ErrorCode.CONTAINER_NOT_FOUND);
			}
		} catch (StratusException e) {
			throw new ZOSException("Error looking up destination container", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
		try {
			// The name collision in the destination is checked before the source element is
			// fetched, so a duplicate fails even when the source lacks the element.
			ZOSElement element = elementService.getElement(destinationContainer, elementName);
			if (element != null) {
				throw new ZOSException("Element already available in destination container", ZOSException.ErrorCode.ELEMENT_ALREADY_EXISTS);
			}
		} catch (StratusException e) {
			throw new ZOSException("Error fetching element", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
		ZOSElement element;
		try {
			element = elementService.getElement(sourceContainer, elementName);
			if (element == null) {
				throw new ZOSException("Element not found in source container", ZOSException.ErrorCode.ELEMENT_NOT_FOUND);
			}
		} catch (StratusException e) {
			throw new ZOSException("Error fetching element", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
		try {
			// The move itself runs through the transaction wrapper, so the element leaves the
			// source and joins the destination in one step.
			ContainerElementTxnWrapper txnWrapper = ComponentRegistry.resolve(ContainerElementTxnWrapper.class);
			txnWrapper.moveElement(bucket, sourceContainer, destinationContainer, element);
		} catch (StratusException e) {
			throw new ZOSException("Exception occured while renaming element", e, ZOSException.ErrorCode.PERSISTENCE_ERROR);
		}
	}
}
