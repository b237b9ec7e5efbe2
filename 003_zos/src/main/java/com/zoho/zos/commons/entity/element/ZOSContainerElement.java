/*
 * Holds one container-element record as a plain mutable bean: its own id, the container, element
 * and bucket ids, both names, and the deletion time. It has one getter and setter per field and a
 * toString for logging. ElementRepository returns and accepts it in its container-element and
 * expiry methods.
 */
package com.zoho.zos.commons.entity.element;

public class ZOSContainerElement {

	private long zceId;
	private long containerId;
	private long elementId;
	private long bucketId;
	
	private String elementName;
	private String containerName;
	/**
	 * Stays 0 until setDeletedAt is called, like every other long field here.
	 */
	private long deletedAt;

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
	
	public void setElementName(String elementName){
		this.elementName = elementName;
	}
	public String getElementName(){
		return this.elementName;
	} 

	public void setContainerName(String containerName){
		this.containerName = containerName;
	}
	public String getContainerName(){
		return this.containerName;
	}

	public void setDeletedAt(long deletedAt){
		this.deletedAt = deletedAt;
	}
	public long getDeletedAt(){
		return this.deletedAt;
	} 
	
	@Override
	public String toString() {
		// Prints all seven fields, with the names unquoted, so a null name shows as the text null.
		return "ZOSContainerElement{"
				+ "zceId=" + zceId + ", "
						+ "containerId=" + containerId + ", "
						+"elementId=" + elementId + ", "
						+"bucketId=" + bucketId + ", "
						+"elementName=" + elementName + ", "
						+"containerName=" + containerName + ", "
						+"deletedAt=" + deletedAt +	"}" ;
	}

}
