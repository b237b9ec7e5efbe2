/*
 * Holds a mutable record of one stored object: its identity, bucket, metadata, encryption and
 * compression settings and content streams, read and changed by the range-read and storage code.
 * Most members are plain accessors. A few values are derived: the on-disk name comes from
 * resourceId or id plus the partition, the last-modified date from updatedAt or uploadedAt, and
 * the etag falls back to the checksum and then to a digest of that date. The encryption helper
 * methods set encrypted, useCSKForEncryption and encryptionType together so the three stay
 * consistent.
 */
package com.zoho.zos.commons.entity.object;

import com.zoho.stratus.util.Digests;
import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.StorageClass;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.storage.ZOSInputStream;
import com.zoho.zos.commons.storage.ZOSOutputStream;

import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;

import org.json.JSONObject;

public class ZOSObject {
    private long id;
    private ZOSBucket bucket;
    /**
     * 0 means no partition; any other value becomes a "partition/" prefix of the on-disk name.
     */
    private int partitionId = 0;
    /**
     * Used for the on-disk name only when it is longer than 3 characters; otherwise the numeric id
     * is used.
     */
    private String resourceId = "";
    private String key;
    private String version;
    private ZOSInputStream content;
    private ZOSOutputStream objectData;

    // owner metadata
    private long owner;
    private String uploadedBy;
    private boolean encrypted = false;
    //Metadata
    private String contentType = "application/octet-stream";
    private long contentLength;
    private String contentLanguage = "en-US";
    private String etag;
    private StorageClass storageClass = StorageClass.STANDARD;
    private String checksum = "";

    /**
     * For SSE_ZOS this is the key id; RangeRead fills it from the request's decryptionId, the
     * bucket's dataspace id or the service org id.
     */
    private long encryptionId;
    private String customerSuppliedEncryptionKey = null;
    /**
     * Selects between customerSuppliedEncryptionKey (true) and encryptionId (false) as the key
     * source.
     */
    private boolean useCSKForEncryption = false;
    private EncryptionType encryptionType = EncryptionType.NONE;

    //compression metadata
    private boolean compressed = true;
    private CompressionType compressionType = CompressionType.NONE;
    private long compressedLength;


    private String userMetadata;
    /**
     * hasUserMetadata depends on this count. How it is set differs by setter: key count for a
     * JSONObject, character count for a String, and unchanged for bytes.
     */
    private int userMetadataLength;

    private Timestamp createdAt;
    private long uploadedAt;
    /**
     * Read as epoch milliseconds by getLastModifiedDate, where 0 means the object was never
     * updated.
     */
    private long updatedAt;
    private long deletedAt;
    private String blockId;
    private boolean overwrite = false;

    /**
     * Three replicas unless a caller sets another count.
     */
    private short replicationCount = 3;
    private boolean remoteWrite = true;
    private long ttl;

    private boolean isBigFile = false;
    private boolean disableCache = false;

    public ZOSObject() {
    }

    public ZOSObject(String key, ZOSInputStream content) {
        this.key = key;
        this.content = content;
    }

    public ZOSObject(String key, String version) {
        this.key = key;
        this.version = version;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ZOSInputStream getObjectContent() {
        return content;
    }

    public void setObjectContent(ZOSInputStream content) {
        this.content = content;
    }

    public ZOSBucket getBucket() {
        return bucket;
    }

    public void setBucket(ZOSBucket bucket) {
        this.bucket = bucket;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public void setPartitionId(int partitionId) {
        this.partitionId = partitionId;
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

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        // A null argument is ignored, so the default content type is kept.
        if(contentType==null) {
            return;
        }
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
        if(contentLanguage==null) {
            return;
        }
        this.contentLanguage = contentLanguage;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Timestamp createdAt) {
        this.createdAt = createdAt;
    }

    public void setUploadedAt(long uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public long getUploadedAt() {
        return this.uploadedAt;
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

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Deprecated
    public JSONObject getUserMetadata() {
        return MetadataTypeCasting.stringToJsonObject(this.userMetadata);
    }

    @Deprecated
    public void setUserMetadata(JSONObject jsonMetadata) {
        this.userMetadata = MetadataTypeCasting.jsonObjectToString(jsonMetadata);
        // The length stored here is the JSONObject's key count, not the size of the serialized
        // string.
        this.userMetadataLength = jsonMetadata.length();
    }

    @Deprecated
    public byte[] getUserMetadataBytes() {
        // Returns an empty array, never null, when no metadata is set.
        if (this.userMetadata != null) {
            return this.userMetadata.getBytes(StandardCharsets.UTF_8);
        }
        return new byte[0];
    }

    @Deprecated
    public void setUserMetadata(byte[] data) {
        // Null or empty input leaves the metadata and userMetadataLength unchanged.
        if (data != null && data.length > 0) {
            this.userMetadata = new String(data, StandardCharsets.UTF_8);
        }
    }

    public boolean hasUserMetadata() {
        return userMetadataLength > 0;
    }

    public int getUserMetadataLength() {
        return userMetadataLength;
    }

    public void setUserMetadataLength(int customMetadataLength) {
        this.userMetadataLength = customMetadataLength;
    }

    public String getObjectUserMetadata() {
        return this.userMetadata;
    }

    public void setObjectUserMetadata(String stringMetadata) {
        if (stringMetadata != null) {
            this.userMetadata = stringMetadata;
            this.userMetadataLength = stringMetadata.length();
        }
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public CompressionType getCompressionType() {
        return compressionType;
    }

    public void setCompressionType(CompressionType compressionType) {
        // A null argument is ignored, keeping the current type.
        if (compressionType != null) {
            this.compressionType = compressionType;
        }
    }

    public long getCompressedLength() {
        return compressedLength;
    }

    public void setCompressedLength(long compressedLength) {
        this.compressedLength = compressedLength;
    }

    public StorageClass getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        // The string is converted through StorageClass.from, while the getter returns the enum.
        this.storageClass = StorageClass.from(storageClass);
    }


    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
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

    public EncryptionType getEncryptionType() {
        return encryptionType;
    }

    public void setEncryptionType(EncryptionType encryptionType) {
        this.encryptionType = encryptionType;
    }

    public long getTtl() {
        return ttl;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public ZOSOutputStream getObjectData() {
        return objectData;
    }

    public void setObjectData(ZOSOutputStream inputData) {
        this.objectData = inputData;
    }

    public String getObjectNameOnDisk() {
        // With resourceId "abcd" and partition 5 the name is "5/abcd". With an unset resourceId,
        // id 42 and partition 0 it is "42".
        if (this.resourceId != null && this.resourceId.length() >3 ) {
            return prepareName(this.resourceId);
        } else {
            return prepareName(String.valueOf(this.id));
        }
    }

    private String prepareName(String name) {
        if(this.partitionId != 0) {
            return this.partitionId + "/" + name ;
        }
        return name;
    }

    public void noEncryption() {
        this.encrypted = false;
        this.useCSKForEncryption = false;
        this.encryptionType = EncryptionType.NONE;
    }

    public void cskEncryption() {
        this.encrypted = true;
        this.useCSKForEncryption = true;
        this.encryptionType = EncryptionType.SSE_C;
    }

    public void cskEncryption(String csk) {
        cskEncryption();
        this.customerSuppliedEncryptionKey = csk;
    }

    public void defaultEncryption() {
        this.encrypted = true;
        this.useCSKForEncryption = false;
        this.encryptionType = EncryptionType.SSE_ZOS;
    }

    public void defaultEncryption(long defaultEncryptionId) {
        defaultEncryption();
        this.encryptionId = defaultEncryptionId;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getEtag() {
        return nullSafeEtag();
    }

    public Date getLastModifiedDate() {
        // A nonzero updatedAt wins over uploadedAt. The Timestamp step yields the same millisecond
        // value, so both branches build a java.sql.Date from epoch millis.
        if (updatedAt != 0) {
            Timestamp timestamp = new Timestamp(updatedAt);
            return new Date(timestamp.getTime());
        } else {
            return new Date(uploadedAt);
        }

    }

    public boolean isBigFile() {
        return isBigFile;
    }

    public void setBigFile(boolean isBigFile) {
        this.isBigFile = isBigFile;
    }

    public boolean isDisableCache() {
        return disableCache;
    }

    public void setDisableCache(boolean disableCache) {
        this.disableCache = disableCache;
    }

    /**
     * A computed etag is cached in the field, so the first getEtag call changes what toString
     * later prints. Because checksum starts non-null, the date-digest fallback is reached only
     * after setChecksum(null).
     */
    private String nullSafeEtag() {
        if(etag == null) {
            etag = getChecksum();
            if (etag == null) {
                etag = getEtagFromLastModifiedDate();
            }
        }
        return etag;
    }

    private String getEtagFromLastModifiedDate() {
        // java.sql.Date.toString gives only the day, so objects last modified on the same day and
        // lacking etag and checksum get the same digest. String.getBytes here uses the platform
        // default charset.
        return Digests.hexMd5Of((getLastModifiedDate().toString().getBytes()));
    }

    @Override
    public String toString() {
        // Prints the bucket's name rather than the whole bucket. Content streams, encryption keys
        // and user metadata are left out.
        final StringBuilder sb = new StringBuilder("ZOSObject{");
        sb.append("id=").append(id);
        // An unset bucket is shown as null.
        sb.append(", bucket=").append(bucket != null ? bucket.getName() : null);
        sb.append(", key='").append(key).append('\'');
        sb.append(", resourceId='").append(resourceId).append('\'');
        sb.append(", version='").append(version).append('\'');
        sb.append(", owner=").append(owner);
        sb.append(", contentType='").append(contentType).append('\'');
        sb.append(", contentLength=").append(contentLength);
        sb.append(", contentLanguage='").append(contentLanguage).append('\'');
        sb.append(", etag='").append(etag).append('\'');
        sb.append(", encrypted=").append(encrypted);
        sb.append(", encryptionType=").append(encryptionType);
        sb.append(", blockId='").append(blockId).append('\'');
        sb.append(", overwrite=").append(overwrite);
        sb.append(", compressed=").append(compressed);
        sb.append(", replicationCount=").append(replicationCount);
        sb.append(", remoteWrite=").append(remoteWrite);
        sb.append(", uploadedAt=").append(uploadedAt);
        sb.append(", updatedAt=").append(updatedAt);
        sb.append(", isBigFile=").append(isBigFile);
        sb.append('}');
        return sb.toString();
    }

    public ZOSObjectSummary summary() {
        // Calling getEtag here can fill the cached etag field as a side effect.
        return new ZOSObjectSummary.Builder()
                .key(key)
                .version(version)
                .lastModifiedAt(getLastModifiedDate())
                .etag(getEtag())
                .size(contentLength)
                .storageClass(storageClass.name())
                .build();
    }
}
