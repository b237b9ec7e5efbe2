/*
 * Describes one stored element: its identity within a bucket and container, ownership, content
 * metadata, encryption and compression settings, timestamps and write options, plus the streams
 * that carry its bytes in and out. Setters store values without checks, except setCompressionType,
 * which ignores null. The noEncryption, cskEncryption and defaultEncryption helpers set encrypted,
 * useCSKForEncryption and encryptionType together so the three stay in step, and their
 * one-argument forms also store a key or key id. getObjectNameOnDisk, required by StratusResource,
 * builds the storage name from resourceId or elementId and partitionId.
 */
package com.zoho.zos.commons.entity.element;

import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.commons.entity.object.StratusResource;
import com.zoho.zos.commons.storage.ZOSInputStream;
import com.zoho.zos.commons.storage.ZOSOutputStream;

public class ZOSElement implements StratusResource {

    /* unique id */
    private long elementId;
    private long bucketId;
    private String containerName;
    private String elementName;
    private String resourceId;
    private String versionId;
    private String blockId;

    private long owner;
    private String uploadedBy;

    /**
     * Starts false, matching encryptionType NONE and useCSKForEncryption false. Calling
     * setEncrypted alone does not change the other two.
     */
    private boolean encrypted = false;
    /**
     * Default MIME type, kept until setContentType replaces it, even with null.
     */
    private String contentType = "application/octet-stream";
    private long size;
    /**
     * Empty rather than null by default, so toString shows checksum='' for a new element.
     */
    private String checksum = "";


    /* inputstream for uploading file content */
    private ZOSInputStream content;    
    /* Outputstream for downloading the file content */
    private ZOSOutputStream elementData;

    /**
     * Encryption key id
     */
    private long encryptionId;
    /**
     * Filled by cskEncryption(String) or set directly; ZipElements.setEncryption copies the
     * payload's decryption key here for SSE_C elements. toString leaves it out.
     */
    private String customerSuppliedEncryptionKey = null;
    private boolean useCSKForEncryption = false;
    private EncryptionType encryptionType = EncryptionType.NONE;

    /** to enable (or) disable compression */
    private boolean compressed = true;

    /**
     * Starts at NONE and the setter ignores null, so getCompressionType never returns null.
     * compressed defaults to true while this defaults to NONE; nothing here ties the two fields
     * together.
     */
    private CompressionType compressionType = CompressionType.NONE;
    /**
     * Byte count kept next to size. It is only stored and returned, never computed here.
     */
    private long compressedLength;

    private long ttl;   //Time To Live

    /* timestamps */
    private long createdAt;
    private long updatedAt;
    private long deletedAt;


    /**
     * Starts false. isOverwrite implements the StratusResource method and simply returns it.
     */
    private boolean overwrite = false;
    /**
     * Defaults to 3 and is not range-checked by setReplicationCount.
     */
    private short replicationCount = 3;
    private boolean remoteWrite = true;
    /**
     * Object reference kept apart from containerName; setting either one does not change the
     * other.
     */
    private ZOSContainer container;
    /**
     * 0 means no partition, and prepareName then adds no prefix to the on-disk name.
     */
    private int partitionId=0;

    private boolean isBigFile = false;

    /**
     * Likewise separate from bucketId; nothing here keeps the two in agreement.
     */
    private ZOSBucket bucket;

    public ZOSElement() {
    }

    public ZOSElement(String elementName) {
        this.elementName = elementName;
    }

    public void setElementId(long elementId) {
        this.elementId = elementId;
    }

    public long getElementId() {
        return this.elementId;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getElementName() {
        return this.elementName;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return this.resourceId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getVersionId() {
        return this.versionId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public String getBlockId(){
        return this.blockId;
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    public long getOwner() {
        return this.owner;
    }

    public String getUploadedBy() {
        return this.uploadedBy;
    }

    public void setUploadedBy(String uploadedBy) {
        this.uploadedBy = uploadedBy;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isEncrypted() {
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

    public void setEncryptionType(EncryptionType encryptionType) {
        this.encryptionType = encryptionType;
    }

    public EncryptionType getEncryptionType() {
        return this.encryptionType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return this.contentType;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return this.size;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getChecksum() {
        return this.checksum;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public boolean isCompressed() {
        return this.compressed;
    }

    public CompressionType getCompressionType() {
        return this.compressionType;
    }

    /**
     * A null argument is ignored and the previous type is kept. For example, after
     * setCompressionType(GZIP), a call with null leaves GZIP in place.
     */
    public void setCompressionType(CompressionType compressionType) {
        if (compressionType != null) {
            this.compressionType = compressionType;
        }
    }

    public void setCompressedLength(long compressedLength) {
        this.compressedLength = compressedLength;
    }

    @Override
    public long getCompressedLength() {
        return this.compressedLength;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public long getTtl() {
        return this.ttl;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getUpdatedAt() {
        return this.updatedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public long getDeletedAt() {
        return this.deletedAt;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public String getContainerName() {
        return this.containerName;
    }

    /**
     * Clears the flags only; customerSuppliedEncryptionKey and encryptionId keep whatever values
     * they held.
     */
    public void noEncryption() {
        this.encrypted = false;
        this.useCSKForEncryption = false;
        this.encryptionType = EncryptionType.NONE;
    }

    /**
     * Marks the element for SSE_C with a caller-supplied key but does not set the key. Use the
     * String overload or setCustomerSuppliedEncryptionKey for that.
     */
    public void cskEncryption() {
        this.encrypted = true;
        this.useCSKForEncryption = true;
        this.encryptionType = EncryptionType.SSE_C;
    }

    /**
     * Sets the flags first and then the key, so a null csk still leaves the element marked as
     * SSE_C.
     */
    public void cskEncryption(String csk) {
        this.cskEncryption();
        this.customerSuppliedEncryptionKey = csk;
    }

    /**
     * Marks the element for SSE_ZOS and turns off the caller-key flag, keeping any stored
     * customerSuppliedEncryptionKey and encryptionId.
     */
    public void defaultEncryption() {
        this.encrypted = true;
        this.useCSKForEncryption = false;
        this.encryptionType = EncryptionType.SSE_ZOS;
    }

    /**
     * Same as defaultEncryption(), and also records which key id to use.
     */
    public void defaultEncryption(long defaultEncryptionId) {
        this.defaultEncryption();
        this.encryptionId = defaultEncryptionId;
    }

    public short getReplicationCount() {
        return replicationCount;
    }

    public void setReplicationCount(short replication) {
        this.replicationCount = replication;
    }

    public boolean isRemoteWrite() {
        return remoteWrite;
    }

    public void setRemoteWrite(boolean remoteWrite) {
        this.remoteWrite = remoteWrite;
    }

    @Override
    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }


    public void setContainer(ZOSContainer container){
        this.container = container;
    }

    public ZOSContainer getContainer(){
        return this.container;
    }

     public void setBucketId(long bucketId) {
        this.bucketId = bucketId;
    }

    public long getBucketId() {
        return this.bucketId;
    }

    /**
     * Uses resourceId only when it is non-null and longer than 3 characters, then prefixes the
     * partition. For example, resourceId "abcd" with partitionId 7 gives "7/abcd", while
     * resourceId "abc" with elementId 42 and partitionId 0 gives "42".
     */
    @Override
    public String getObjectNameOnDisk() {        
        if(resourceId!=null && resourceId.length()>3){
            return prepareName(this.resourceId);
        }
        
        // fall back to the element id when no usable resourceId is set
        String elementId = String.valueOf(this.elementId);
        return prepareName(elementId);
    }

    /**
     * Puts partitionId and a slash in front of the name whenever partitionId is not 0. Negative
     * ids are prefixed too, as in "-2/42".
     */
    private String prepareName(String name){
        if (this.partitionId != 0) {
            return this.partitionId + "/" + name;
        }else{
            return name;
        }
    }

    public int getPartitionId(){
        return this.partitionId;
    }

    public void setPartitionId(int partitionId){
        this.partitionId = partitionId;
    }

    /**
     * Stores the stream as given; this class neither reads nor closes it.
     */
    public void setElementContent(ZOSInputStream content) {
        this.content = content;
    }

    public ZOSInputStream getElementContent() {
        return this.content;
    }




    /**
     * Stores the stream without opening, reading or closing it.
     */
    public void setElementData(ZOSOutputStream inputData) {
        this.elementData = inputData;
    }

    public ZOSOutputStream getElementData() {
        return this.elementData;
    }

    public boolean isBigFile() {
        return isBigFile;
    }

    public void setBigFile(boolean bigFile) {
        this.isBigFile = bigFile;
    }

    public ZOSBucket getBucket() {
        return bucket;
    }

    public void setBucket(ZOSBucket bucket) {
        this.bucket = bucket;
    }


    /**
     * Leaves out customerSuppliedEncryptionKey, encryptionId, useCSKForEncryption, overwrite,
     * replicationCount, remoteWrite, both streams, container and bucket. partitionId is printed in
     * quotes even though it is an int.
     */
    @Override
    public String toString() {
        return "ZOSElement{" +
                "elementId=" + elementId +
                ", bucketId=" + bucketId +
                ", containerName=" + containerName +
                ", elementName='" + elementName + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", versionId='" + versionId + '\'' +
                ", blockId='" + blockId + '\'' +
                ", partitionId='" + partitionId + '\'' +
                ", owner=" + owner +
                ", uploadedBy='" + uploadedBy + '\'' +
                ", encrypted=" + encrypted +
                ", encryptionType=" + encryptionType +
                ", contentType='" + contentType + '\'' +
                ", size=" + size +
                ", checksum='" + checksum + '\'' +
                ", compressed=" + compressed +
                ", compressionType=" + compressionType +
                ", compressedLength=" + compressedLength +
                ", ttl=" + ttl +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", deletedAt=" + deletedAt +
                ", isBigFile=" + isBigFile +
                '}';
    }
}
