/*
 * Mutable holder that links one element to its container and bucket by id, along with both names,
 * a deletion time and a TTL. Every field is set and read through a plain setter and getter with no
 * checks, so unset numbers read as 0 and unset names as null.
 */
package com.zoho.zos.commons.entity.element;

public class ZOSContainerElement {

	/**
	 * The link record's own id, kept apart from containerId and elementId.
	 */
	private long zceId;
	private long containerId;
	private long elementId;
	private long bucketId;
	private String elementName;
	private String containerName;
    private long deletedAt;
    private long ttl;
	
	
	public void setZceId(long zceId){
		this.zceId = zceId;
	}
	
	public long getZceId(){
		return this.zceId;
	}
	
	public void setContainerId(long containerId){
		this.containerId = containerId;
	}
	
	public long getContainerId(){
		return this.containerId;
	}
	
	public void setElementId(long elementId){
		this.elementId = elementId;
	}
	
	public long getElementId(){
		return this.elementId;
	}
	
	public void setBucketId(long bucketId){
		this.bucketId = bucketId;
	}
	
	public long getBucketId(){
		return this.bucketId;
	}
	

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public String getElementName() {
		return elementName;
	}
	
	
	public void setContainerName(String containerName){
		this.containerName=containerName;
	}
	
	public String getContainerName(){
		return this.containerName;
	}
	
	public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }
	
	public long getDeletedAt() {
        return this.deletedAt;
    }

	public long getTtl() { return ttl;}
	
	public void	setTtl(long ttl) { this.ttl = ttl; }
	
	/**
	 * Prints every field with the names unquoted, so a null name shows as the text null.
	 */
	@Override
	public String toString(){
		return "ZOSContainerElement{" +
				"zceId=" + zceId +
				", containerId=" + containerId +
				", elementId=" + elementId +
				", bucketId=" + bucketId +
				", elementName=" + elementName +
				", containerName=" + containerName +
				", deletedAt=" + deletedAt +
				", ttl=" + ttl +
				'}';
	}
	
}
