/*
 * Describes one stored element: identity and location ids, content metadata, encryption and
 * compression settings, timestamps, and optional streams carrying its content. Most members are
 * plain accessors. The encryption helpers set the encrypted flag, the CSK flag and the
 * EncryptionType together so the three stay consistent. getObjectNameOnDisk builds the storage
 * name from the resource id or, failing that, the element id, prefixed by the partition id when it
 * is non-zero.
 */
package com.zoho.zos.commons.entity.element;

import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.commons.storage.ZOSInputStream;
import com.zoho.zos.commons.storage.ZOSOutputStream;

public class ZOSElement {

	private long elementId;
	private long bucketId;
	private String containerName;
	private String elementName;
	private String resourceId;
	private String versionId; 
	private String blockId;
	private long owner;
	/**
	 * Defaults describe an unencrypted element of content type application/octet-stream until a
	 * setter or an encryption helper changes them.
	 */
	private boolean encrypted =false;
	private String contentType = "application/octet-stream";
	private long size;
	private String checksum ="";
	/**
	 * The two stream fields are held by reference only and are left out of toString.
	 */
	private ZOSInputStream content; 
	private ZOSOutputStream elementData;
	private long encryptionId;
	/**
	 * Stays null unless setCustomerSuppliedEncryptionKey or cskEncryption(String) sets it.
	 */
	private String customerSuppliedEncryptionKey = null;
	private boolean useCSKForEncryption =false;
	private EncryptionType encryptionType = EncryptionType.NONE;
	/**
	 * The compressed flag defaults to true while compressionType defaults to NONE; nothing here
	 * ties the two together.
	 */
	private boolean compressed = true;
	private CompressionType compressionType = CompressionType.NONE;
	private long compressedLength;
	private long ttl;
	private long createdAt;
	private long updatedAt;
	private long deletedAt;
	private boolean overwrite = false;
	/**
	 * Default of 3 applies unless setReplicationCount overrides it.
	 */
	private short replicationCount = 3;
	private boolean remoteWrite = true;
	private ZOSContainer container;
	/**
	 * 0 means no partition prefix in getObjectNameOnDisk; any other value is put in front of the
	 * name.
	 */
	private int partitionId = 0;


	/**
	 * Leaves every field at its declared default.
	 */
	public ZOSElement(){

	}

	/**
	 * Sets only the element name; all other fields keep their defaults.
	 */
	public ZOSElement(String elementName) {
		this.elementName = elementName;
	}

	public void setElementId(long elementId){
		this.elementId = elementId;
	}
	public long getElementId(){
		return this.elementId;
	} 

	public void setElementName(String elementName){
		this.elementName = elementName;
	}
	public String getElementName(){
		return this.elementName;
	} 

	public void setResourceId(String resourceId){
		this.resourceId = resourceId;
	}
	public String getResourceId(){
		return this.resourceId;
	} 

	public void setVersionId(String versionId){
		this.versionId = versionId;
	}
	public String getVersionId(){
		return this.versionId;
	} 

	public void setBlockId(String blockId){
		this.blockId = blockId;
	}
	public String getBlockId(){
		return this.blockId;
	} 

	public void setOwner(long owner){
		this.owner = owner;
	}
	public long getOwner(){
		return this.owner;
	} 


	public void setEncrypted(boolean encrypted){
		this.encrypted = encrypted;
	}
	public boolean isEncrypted(){
		return this.encrypted;
	} 	

	public long getEncryptionId() {
		return encryptionId;
	}

	public void setEncryptionId(long encryptionId) {
		this.encryptionId = encryptionId;
	}	

	public String getCustomerSuppliedEncryptionKey() {
		return customerSuppliedEncryptionKey;
	}

	public void setCustomerSuppliedEncryptionKey(String customerSuppliedEncryptionKey) {
		this.customerSuppliedEncryptionKey = customerSuppliedEncryptionKey;
	}

	public boolean isUseCSKForEncryption() {
		return useCSKForEncryption;
	}

	public void setUseCSKForEncryption(boolean useCSKForEncryption) {
		this.useCSKForEncryption = useCSKForEncryption;
	}

	public void setEncryptionType(EncryptionType encryptionType){
		this.encryptionType = encryptionType;
	}
	public EncryptionType getEncryptionType(){
		return this.encryptionType;
	} 

	public void setContentType(String contentType){
		this.contentType = contentType;
	}
	public String getContentType(){
		return this.contentType;
	} 	

	public void setSize(long size){
		this.size = size;
	}
	public long getSize(){
		return this.size;
	}

	public void setChecksum(String checksum){
		this.checksum = checksum;
	}
	public String getChecksum(){
		return this.checksum;
	}	

	public void setCompressed(boolean compressed){
		this.compressed = compressed;
	}
	public boolean isCompressed(){
		return this.compressed;
	}

	public CompressionType getCompressionType() {
		return compressionType;
	}

	/**
	 * A null argument is ignored and the current type is kept, so this setter can never make the
	 * field null.
	 */
	public void setCompressionType(CompressionType compressionType) {
		if (compressionType != null) {
			this.compressionType = compressionType;
		}
	}

	public void setCompressedLength(long compressedLength){
		this.compressedLength = compressedLength;
	}
	public long getCompressedLength(){
		return this.compressedLength;
	}	

	public void setTtl(long ttl){
		this.ttl = ttl;
	}
	public long getTtl(){
		return this.ttl;
	}	

	public void setCreatedAt(long createdAt){
		this.createdAt = createdAt;
	}
	public long getCreatedAt(){
		return this.createdAt;
	}	

	public void setUpdatedAt(long updatedAt){
		this.updatedAt = updatedAt;
	}
	public long getUpdatedAt(){
		return this.updatedAt;
	}	

	public void setDeletedAt(long deletedAt){
		this.deletedAt = deletedAt;
	}
	public long getDeletedAt(){
		return this.deletedAt;
	}

	public void setContainerName(String containerName){
		this.containerName = containerName;
	}
	public String getContainerName(){
		return this.containerName;
	}	

	/**
	 * Resets the flag, the CSK flag and the type, but leaves customerSuppliedEncryptionKey and
	 * encryptionId as they were.
	 */
	public void noEncryption() {
		this.encrypted = false;
		this.useCSKForEncryption = false;
		this.encryptionType = EncryptionType.NONE;
	}

	/**
	 * Marks the element as encrypted with a customer-supplied key (SSE_C) without changing the
	 * stored key value.
	 */
	public void cskEncryption() {
		this.encrypted = true;
		this.useCSKForEncryption = true;
		this.encryptionType = EncryptionType.SSE_C;
	}

	/**
	 * Sets the three encryption fields first, then stores the given key.
	 */
	public void cskEncryption(String csk) {
		cskEncryption();
		this.customerSuppliedEncryptionKey = csk;
	}

	/**
	 * Switches to SSE_ZOS and clears the CSK flag, but any stored customer key string remains in
	 * its field.
	 */
	public void defaultEncryption() {
		this.encrypted = true;
		this.useCSKForEncryption = false;
		this.encryptionType = EncryptionType.SSE_ZOS;
	}

	/**
	 * Applies default encryption, then records the given encryption id.
	 */
	public void defaultEncryption(long defaultEncryptionId) {
		defaultEncryption();
		this.encryptionId = defaultEncryptionId;
	}
	
	public short getReplicationCount() {
		return replicationCount;
	}

	public void setReplicationCount(short replicationCount) {
		this.replicationCount = replicationCount;
	}

	public boolean isRemoteWrite() {
		return remoteWrite;
	}

	public void setRemoteWrite(boolean remoteWrite) {
		this.remoteWrite = remoteWrite;
	}
	
	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}
	
	public void setContainer(ZOSContainer container) {
		this.container = container;
	}
	
	public ZOSContainer getContainer() {
		return this.container;
	}
	
	public void setBucketId(long bucketId) {
		this.bucketId = bucketId;
	}
	
	public long getBucketId() {
		return this.bucketId;
	}
	
	/**
	 * A resource id longer than 3 characters wins; for example, resourceId "abcd" with partitionId
	 * 2 gives "2/abcd", while a null resourceId with elementId 42 and partitionId 0 gives "42".
	 */
	public String getObjectNameOnDisk() {
		if(this.resourceId != null && this.resourceId.length() > 3) {
			return prepareName(this.resourceId);
		}
		return prepareName(String.valueOf(this.elementId));
	}
	
	/**
	 * Prefixes the partition id and a slash only when partitionId is non-zero.
	 */
	private String prepareName(String name) {
		if(this.partitionId != 0) {
			return this.partitionId + "/" + name;
		}
		return name;
	}
	

	public int getPartitionId() {
		return partitionId;
	}

	public void setPartitionId(int partitionId) {
		this.partitionId = partitionId;
	}

	public void setElementContent(ZOSInputStream content) {
		this.content = content;
	}

	public ZOSInputStream getElementContent() {
		return content;
	}

	public void setElementData(ZOSOutputStream inputData) {
		this.elementData = inputData;
	}

	public ZOSOutputStream getElementData() {
		return this.elementData;
	}

	/**
	 * Lists ids, names, location, encryption and compression settings and timestamps; the streams,
	 * container, partition id, encryption id and customer key are not printed.
	 */
	@Override
	public String toString() {
		return new StringBuilder().append("ZOSElement{")
				.append("elementId=").append(elementId)
				.append(", bucketId=").append(bucketId)
				.append(", containerName=").append(containerName)
				.append(", elementName=").append('\'').append(elementName).append('\'')
				.append(", resourceId=").append('\'').append(resourceId).append('\'')
				.append(", versionId=").append('\'').append(versionId).append('\'')
				.append(", blockId=").append('\'').append(blockId).append('\'')
				.append(", owner=").append(owner)
				.append(", encrypted=").append(encrypted)
				.append(", encryptionType=").append(encryptionType)
				.append(", contentType=").append('\'').append(contentType).append('\'')
				.append(", size=").append(size)
				.append(", checksum=").append('\'').append(checksum).append('\'')
				.append(", compressed=").append(compressed)
				.append(", compressionType=").append(compressionType)
				.append(", compressedLength=").append(compressedLength)
				.append(", ttl=").append(ttl)
				.append(", createdAt=").append(createdAt)
				.append(", updatedAt=").append(updatedAt)
				.append(", deletedAt=").append(deletedAt)
				.append('}')
				.toString();
	}
}
