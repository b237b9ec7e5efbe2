/*
 * Holds one container row's columns as mutable fields behind getters and setters, with the two
 * names fixed at construction. Nothing is checked or derived: numbers start at 0, flags at false
 * and references at null until a caller sets them, and each getter returns exactly what was last
 * set. Callers fill an instance from a row or a cache entry and read it back field by field. The
 * cache tests compare the container id, version id, bucket id and version type of a fresh read
 * against the cached copy. toString builds a one-line dump from the scalar fields only.
 */
package com.zoho.zos.commons.entity.container;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.element.ZOSElement;
import org.json.JSONObject;

import java.util.List;

/**
 * Mutable description of one version of a named container of elements inside a bucket, as kept
 * in one row of ORG_CONTAINERS. The container and bucket names are fixed at construction.
 * The bucket object, user metadata and element list are carried along but not persisted.
 */
public class ZOSContainer {

	/**
	 * Zero until setContainerId is called. The tests build element cache keys from it as
	 * bucketId/containerName/containerId/elementName.
	 */
	private long containerId;
	/**
	 * Final, like bucketName, so a container under a different name needs a new instance. The
	 * constructor checks neither name for null.
	 */
	private final String containerName;
	private final String bucketName;
	private long bucketId;
	/* GUID of the bucket the container lives in */
	private String guid;
	private String resourceId;
	private String versionId;
	/**
	 * Kept exactly as given; a container created with versionType 2 reads back as 2 from both the
	 * database and the cache.
	 */
	private int versionType;
	private boolean defaultEncryptionEnabled;

	private long owner;
	private String uploadedBy;
	private String dataspaceId;
	private String grid;

	/* expiry, epoch seconds; 0 means none */
	private long ttl;

	/* timestamps, epoch milliseconds */
	private long createdAt;
	private long updatedAt;
	private long deletedAt;

	/**
	 * Set by callers after construction; this class never fills these three itself.
	 */
	private ZOSBucket bucket;
	private JSONObject userMetadata;
	private List<ZOSElement> elements;

	public ZOSContainer(String containerName, String bucketName) {
		this.containerName = containerName;
		this.bucketName = bucketName;
	}

	public long getContainerId() {
		return containerId;
	}

	public void setContainerId(long containerId) {
		this.containerId = containerId;
	}

	public String getContainerName() {
		return containerName;
	}

	public String getBucketName() {
		return bucketName;
	}

	public long getBucketId() {
		return bucketId;
	}

	public void setBucketId(long bucketId) {
		this.bucketId = bucketId;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public int getVersionType() {
		return versionType;
	}

	public void setVersionType(int versionType) {
		this.versionType = versionType;
	}

	public boolean isDefaultEncryptionEnabled() {
		return defaultEncryptionEnabled;
	}

	public void setDefaultEncryptionEnabled(boolean defaultEncryptionEnabled) {
		this.defaultEncryptionEnabled = defaultEncryptionEnabled;
	}

	public long getOwner() {
		return owner;
	}

	public void setOwner(long owner) {
		this.owner = owner;
	}

	public String getUploadedBy() {
		return uploadedBy;
	}

	public void setUploadedBy(String uploadedBy) {
		this.uploadedBy = uploadedBy;
	}

	public String getDataspaceId() {
		return dataspaceId;
	}

	public void setDataspaceId(String dataspaceId) {
		this.dataspaceId = dataspaceId;
	}

	public String getGrid() {
		return grid;
	}

	public void setGrid(String grid) {
		this.grid = grid;
	}

	public long getTtl() {
		return ttl;
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public long getDeletedAt() {
		return deletedAt;
	}

	public void setDeletedAt(long deletedAt) {
		this.deletedAt = deletedAt;
	}

	public ZOSBucket getBucket() {
		return bucket;
	}

	public void setBucket(ZOSBucket bucket) {
		this.bucket = bucket;
	}

	/**
	 * Null unless the metadata was asked for when the container was fetched.
	 */
	public JSONObject getUserMetadata() {
		return userMetadata;
	}

	public void setUserMetadata(JSONObject userMetadata) {
		this.userMetadata = userMetadata;
	}

	/**
	 * Returns the list that was set, not a copy, so changes made through it show in this object.
	 * It stays null until setElements is called.
	 */
	public List<ZOSElement> getElements() {
		return elements;
	}

	public void setElements(List<ZOSElement> elements) {
		this.elements = elements;
	}

	/**
	 * Leaves out the bucket object, user metadata and elements.
	 */
	@Override
	public String toString() {
		return "ZOSContainer{" +
				"containerId=" + containerId +
				", containerName='" + containerName + '\'' +
				", bucketName='" + bucketName + '\'' +
				", bucketId=" + bucketId +
				", guid='" + guid + '\'' +
				", resourceId='" + resourceId + '\'' +
				", versionId='" + versionId + '\'' +
				", versionType=" + versionType +
				", defaultEncryptionEnabled=" + defaultEncryptionEnabled +
				", owner=" + owner +
				", uploadedBy='" + uploadedBy + '\'' +
				", dataspaceId='" + dataspaceId + '\'' +
				", grid='" + grid + '\'' +
				", ttl=" + ttl +
				", createdAt=" + createdAt +
				", updatedAt=" + updatedAt +
				", deletedAt=" + deletedAt +
				'}';
	}
}
