package com.zoho.stratus.bridge;

import java.util.Map;

/**
 * Stand-in for the storage-server protocol's metadata message: what the storage server and the
 * client tell each other about a bucket, object or element being uploaded or downloaded, and the
 * redirect for a client redirection. A plain data class; MessageSerializer gives its body format.
 */
public class MetadataMessage {

	private String serviceId;
	private String bucketName;
	private String bucketGUID;
	private long zosbId;
	private long bucketId;
	private String lastGrid;
	private long objectId;
	private long elementId;
	private String key;
	private String elementName;
	private String containerName;
	private String containerVersion;
	private String versionId;
	private String resourceId;
	private String blockId;
	private int partitionId;
	private int existingPartitionId;
	private boolean overwrite;
	private String contentType;
	private long contentLength;
	private String contentLanguage;
	private String checksum;
	private boolean compressed;
	private int compressionType;
	private long compressedLength;
	private boolean encrypted;
	private int encryptionType;
	private long encryptionId;
	private String kmsRefreshToken;
	private long uploadedAt;
	private long updatedAt;
	private int userMetaLength;
	private String userMetadata;
	private String newUserMetadata;
	private boolean bigFile;
	private long ttl;
	private String cacheControl;
	private String nimbusCacheControl;
	private Map<String, String> customHeaders;
	private String redirectUrl;
	private int redirectionType;
	private boolean failureCallbackRequired;
	private int enterpriseClientType;

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getBucketGUID() {
		return bucketGUID;
	}

	public void setBucketGUID(String bucketGUID) {
		this.bucketGUID = bucketGUID;
	}

	public long getZosbId() {
		return zosbId;
	}

	public void setZosbId(long zosbId) {
		this.zosbId = zosbId;
	}

	public long getBucketId() {
		return bucketId;
	}

	public void setBucketId(long bucketId) {
		this.bucketId = bucketId;
	}

	public String getLastGrid() {
		return lastGrid;
	}

	public void setLastGrid(String lastGrid) {
		this.lastGrid = lastGrid;
	}

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	public long getElementId() {
		return elementId;
	}

	public void setElementId(long elementId) {
		this.elementId = elementId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getContainerVersion() {
		return containerVersion;
	}

	public void setContainerVersion(String containerVersion) {
		this.containerVersion = containerVersion;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getBlockId() {
		return blockId;
	}

	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	public int getPartitionId() {
		return partitionId;
	}

	public void setPartitionId(int partitionId) {
		this.partitionId = partitionId;
	}

	public void setExistingPartitionId(int existingPartitionId) {
		this.existingPartitionId = existingPartitionId;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public long getContentLength() {
		return contentLength;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	public String getContentLanguage() {
		return contentLanguage;
	}

	public void setContentLanguage(String contentLanguage) {
		this.contentLanguage = contentLanguage;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public int getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(int compressionType) {
		this.compressionType = compressionType;
	}

	public long getCompressedLength() {
		return compressedLength;
	}

	public void setCompressedLength(long compressedLength) {
		this.compressedLength = compressedLength;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public int getEncryptionType() {
		return encryptionType;
	}

	public void setEncryptionType(int encryptionType) {
		this.encryptionType = encryptionType;
	}

	public long getEncryptionId() {
		return encryptionId;
	}

	public void setEncryptionId(long encryptionId) {
		this.encryptionId = encryptionId;
	}

	public String getKmsRefreshToken() {
		return kmsRefreshToken;
	}

	public void setKmsRefreshToken(String kmsRefreshToken) {
		this.kmsRefreshToken = kmsRefreshToken;
	}

	public long getUploadedAt() {
		return uploadedAt;
	}

	public void setUploadedAt(long uploadedAt) {
		this.uploadedAt = uploadedAt;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public int getUserMetaLength() {
		return userMetaLength;
	}

	public void setUserMetaLength(int userMetaLength) {
		this.userMetaLength = userMetaLength;
	}

	public String getUserMetadata() {
		return userMetadata;
	}

	public void setUserMetadata(String userMetadata) {
		this.userMetadata = userMetadata;
	}

	public String getNewUserMetadata() {
		return newUserMetadata;
	}

	public void setNewUserMetadata(String newUserMetadata) {
		this.newUserMetadata = newUserMetadata;
	}

	public boolean isBigFile() {
		return bigFile;
	}

	public void setBigFile(boolean bigFile) {
		this.bigFile = bigFile;
	}

	public long getTtl() {
		return ttl;
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	public void setCacheControl(String cacheControl) {
		this.cacheControl = cacheControl;
	}

	public void setNimbusCacheControl(String nimbusCacheControl) {
		this.nimbusCacheControl = nimbusCacheControl;
	}

	public void setCustomHeaders(Map<String, String> customHeaders) {
		this.customHeaders = customHeaders;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public void setRedirectionType(int redirectionType) {
		this.redirectionType = redirectionType;
	}

	public boolean isFailureCallbackRequired() {
		return failureCallbackRequired;
	}

	public void setFailureCallbackRequired(boolean failureCallbackRequired) {
		this.failureCallbackRequired = failureCallbackRequired;
	}

	public void setEnterpriseClientType(int enterpriseClientType) {
		this.enterpriseClientType = enterpriseClientType;
	}
}
