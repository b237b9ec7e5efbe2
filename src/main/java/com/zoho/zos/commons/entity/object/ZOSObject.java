/*
 * Holds one stored object's metadata as a mutable bean: its identity (id, bucket, partition, key
 * and version), its input and output content streams, encryption and compression settings, user
 * metadata, timestamps and replication options. Most setters store the value as given, but a few
 * ignore null, and the encryption presets change three fields together. Several getters derive
 * values from other fields: the on-disk name from resourceId or id plus the partition, the
 * last-modified date from updatedAt or uploadedAt, the etag from the checksum or that date, and
 * the extension from the key. summary() collects these derived values, together with a preview
 * file id from the preview service, into a ZOSObjectSummary.
 */
package com.zoho.zos.commons.entity.object;

import com.zoho.stratus.util.Digests;
import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.StorageClass;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.storage.ZOSInputStream;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;

import org.json.JSONObject;

public class ZOSObject implements StratusResource {
    private long id;
    private ZOSBucket bucket;
    private int partitionId = 0;

    /**
     * The empty default fails the length-over-three test in getObjectNameOnDisk, so the numeric id
     * names the file until a longer resourceId is set.
     */
    private String resourceId = "";
    private String key;
    private String version;
    /**
     * content is the readable stream returned by getObjectContent, and objectData is a separate
     * output stream set through setObjectData. Neither setter touches the other field.
     */
    private ZOSInputStream content;
    private ZOSOutputStream objectData;

    private long owner;
    private String uploadedBy;
    private boolean encrypted = false;
    private String contentType = "application/octet-stream";
    private long contentLength;
    private String contentLanguage = "en-US";
    /**
     * Starts null and is filled lazily by the first getEtag call. After that it keeps its value
     * until setEtag replaces it.
     */
    private String etag;
    private StorageClass storageClass = StorageClass.STANDARD;
    private String checksum = "";

    private long encryptionId;
    private String customerSuppliedEncryptionKey = null;
    private boolean useCSKForEncryption = false;
    private EncryptionType encryptionType = EncryptionType.NONE;

    /**
     * compressed defaults to true while compressionType is NONE, so decompression returns the
     * stream unchanged until a type is set.
     */
    private boolean compressed = true;
    private CompressionType compressionType = CompressionType.NONE;
    /**
     * Stored independently of contentLength, and no code here keeps the two consistent.
     */
    private long compressedLength;

    private String userMetadata;
    /**
     * Drives hasUserMetadata. It can be set by setUserMetadata(JSONObject), setObjectUserMetadata
     * or setUserMetadataLength, and each of these counts in its own way.
     */
    private int userMetadataLength;
    /**
     * createdAt is a Timestamp, while the other time fields are epoch milliseconds stored as long.
     * getLastModifiedDate reads uploadedAt and updatedAt and never reads this field.
     */
    private Timestamp createdAt;
    private long uploadedAt;
    private long updatedAt;
    private long deletedAt;

    // for DFS
    private String blockId;

    private boolean overwrite = false;

    /**
     * New objects default to three replicas and remote writes.
     */
    private short replicationCount = 3;
    private boolean remoteWrite = true;

    private long ttl;

    private boolean isBigFile = false;
    private boolean disableCache = false;

    public ZOSObject() {
    }

    /**
     * Sets only the key and the readable content; every other field keeps its declared default.
     */
    public ZOSObject(String key, ZOSInputStream content) {
        this.key = key;
        this.content = content;
    }

    /**
     * Sets only the key and version, leaving content null.
     */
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

    /**
     * Changes only this flag. useCSKForEncryption and encryptionType stay as they were, unlike
     * with the preset methods further down.
     */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        // null is ignored, keeping the previous value or the default.
        if (contentType == null) return;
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
        // null is ignored here as well, so the "en-US" default or the last non-null value is kept.
        if (contentLanguage == null) return;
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
        return uploadedAt;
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
        // Converts the stored string on every call. Changing the returned object does not change
        // userMetadata unless it is passed back through a setter.
        return MetadataTypeCasting.stringToJsonObject(userMetadata);
    }


    @Deprecated
    public void setUserMetadata(JSONObject jsonMetadata) {
        // jsonMetadata must not be null, because its length is read right after the conversion.
        this.userMetadata = MetadataTypeCasting.jsonObjectToString(jsonMetadata);
        // Here the length counts JSON keys, whereas setObjectUserMetadata counts characters.
        // hasUserMetadata reflects whichever setter ran last.
        this.userMetadataLength = jsonMetadata.length();
    }

    @Deprecated
    public byte[] getUserMetadataBytes() {
        // Returns an empty array rather than null when no metadata string is held.
        if (userMetadata != null) return userMetadata.getBytes(StandardCharsets.UTF_8);
        return new byte[0];
    }

    /**
     * Null or empty data keeps the previous metadata, and the length is never updated here.
     */
    @Deprecated
    public void setUserMetadata(byte[] data) {
        if (data != null && data.length > 0)
            userMetadata = new String(data, StandardCharsets.UTF_8);
    }

    public boolean hasUserMetadata() {
        return userMetadataLength > 0;
    }

    public int getUserMetadataLength() {
        return userMetadataLength;
    }

    /**
     * Lets a caller set the count without changing the stored string, so hasUserMetadata can
     * disagree with getObjectUserMetadata.
     */
    public void setUserMetadataLength(int customMetadataLength) {
        this.userMetadataLength = customMetadataLength;
    }


    public String getObjectUserMetadata() {
        return userMetadata;
    }

    public void setObjectUserMetadata(String stringMetadata) {
        // A null argument changes neither the string nor the length.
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
        // null is ignored, keeping the previous type.
        if (compressionType != null)
            this.compressionType = compressionType;
    }

    @Override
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
        // The text is converted through StorageClass.from. The getter therefore returns the enum,
        // while this setter takes a name.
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

    @Override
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
        // Stores only the key. encrypted and encryptionType stay unchanged unless cskEncryption is
        // called too, as the one-argument preset does.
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
        // A direct change here can leave encryptionType out of step with encrypted and
        // useCSKForEncryption. The presets below set all three.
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

    @Override
    public String getObjectNameOnDisk() {
        // A resourceId longer than three characters names the file; otherwise the numeric id does.
        // For example, resourceId "abcd" in partition 5 gives "5/abcd", and id 42 in partition 0
        // gives "42".
        if (resourceId != null && resourceId.length() > 3) {
            return prepareName(resourceId);
        } else
            return prepareName(String.valueOf(id));
    }

    private String prepareName(String name) {
        // Partition 0 means no prefix.
        if (partitionId != 0)
            return partitionId + "/" + name;
        else
            return name;
    }

    /**
     * Each encryption preset sets encrypted, useCSKForEncryption and encryptionType together so
     * the three stay consistent. The no-argument forms keep any key or id set earlier.
     */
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
        // The preset does not touch customerSuppliedEncryptionKey, so setting the key before or
        // after it gives the same state.
        this.cskEncryption();
        this.customerSuppliedEncryptionKey = csk;
    }

    public void defaultEncryption() {
        this.encrypted = true;
        this.useCSKForEncryption = false;
        this.encryptionType = EncryptionType.SSE_ZOS;
    }

    public void defaultEncryption(long defaultEncryptionId) {
        // As with the key preset, the flags are set first and then the id is stored. Calling this
        // again replaces the earlier id.
        this.defaultEncryption();
        this.encryptionId = defaultEncryptionId;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getEtag() {
        // Unlike a plain getter, this may write to the etag field, so the first call changes
        // object state.
        return nullSafeEtag();
    }

    public Date getLastModifiedDate() {
        // updatedAt 0 means never updated, so uploadedAt is used; if that is also 0, the result is
        // the epoch.
        if (updatedAt != 0L) {
            // The Timestamp keeps the same milliseconds, so the date equals new Date(updatedAt).
            Timestamp timestamp = new Timestamp(updatedAt);
            return new Date(timestamp.getTime());
        }
        return new Date(uploadedAt);
    }

    public boolean isBigFile() {
        return isBigFile;
    }

    public void setBigFile(boolean bigFile) {
        isBigFile = bigFile;
    }

    public boolean isDisableCache() {
        return disableCache;
    }

    public void setDisableCache(boolean disableCache) {
        this.disableCache = disableCache;
    }

    /**
     * The computed etag is stored in the field, so a later setChecksum no longer changes it.
     * checksum defaults to an empty string, so the date fallback runs only after
     * setChecksum(null).
     */
    private String nullSafeEtag() {
        if (etag == null) {
            // With the defaults, checksum is "" rather than null, so a new object gets the etag ""
            // and keeps it. For example, setChecksum("abc") before the first getEtag gives "abc",
            // but setChecksum("abc") after that first call leaves "".
            etag = getChecksum();
            // Only a null checksum reaches this line. The MD5 is taken over the last-modified day,
            // so two objects that share that day get the same etag.
            if (etag == null) etag = getEtagFromLastModifiedDate();
            return etag;
        }
        return etag;
    }

    private String getEtagFromLastModifiedDate() {
        // java.sql.Date prints only the day, so etags derived this way change at most once per
        // day.
        return Digests.hexMd5Of(getLastModifiedDate().toString().getBytes());
    }

    /**
     * A null key gives null, and no extension gives "". For example, "a/b.txt" gives "txt", while
     * "a.b/c" and "file." give "".
     */
    public String getExtension() {
        String filename = key;
        if (filename == null) {
            return null;
        }
        int index = indexOfExtension(filename);
        // lastIndexOf picks the final dot, so "archive.tar.gz" gives "gz", not "tar.gz".
        return index == -1 ? "" : filename.substring(index + 1);
    }

    private int indexOfExtension(final String filename) {
        if (filename == null) {
            return -1;
        }
        // 46 is the '.' character; a dot before the last separator belongs to a directory, not the
        // file.
        final int extensionPos = filename.lastIndexOf(46);
        final int lastSeparator = indexOfLastSeparator(filename);
        // A separator after the dot means the dot sits in a directory name. For example, in
        // "dir.v2/readme" the slash at 6 is past the dot at 3, so the result is -1.
        return (lastSeparator > extensionPos) ? -1 : extensionPos;
    }

    private int indexOfLastSeparator(final String filename) {
        if (filename == null) {
            return -1;
        }
        // 47 is '/' and 92 is '\', so both separator styles count.
        final int lastUnixPos = filename.lastIndexOf(47);
        final int lastWindowsPos = filename.lastIndexOf(92);
        // Takes whichever separator comes later. If the name has neither, both values are -1 and
        // the result is -1.
        return Math.max(lastUnixPos, lastWindowsPos);
    }

    @Override
    public String toString() {
        // Prints a fixed selection of fields. The content streams, user metadata, checksum,
        // encryption key and id, compression type and timestamps other than uploadedAt and
        // updatedAt are left out.
        final StringBuilder sb = new StringBuilder("ZOSObject{");
        sb.append("id=").append(id);
        // A missing bucket prints as null.
        sb.append(", bucket=").append(bucket == null ? null : bucket.getName());
        sb.append(", key='").append(key).append('\'');
        sb.append(", resourceId='").append(resourceId).append('\'');
        sb.append(", version='").append(version).append('\'');
        sb.append(", owner=").append(owner);
        sb.append(", contentType='").append(contentType).append('\'');
        sb.append(", contentLength=").append(contentLength);
        sb.append(", contentLanguage='").append(contentLanguage).append('\'');
        // Prints the raw field without calling getEtag, so the output shows null until getEtag or
        // setEtag has filled it.
        sb.append(", etag='").append(etag).append('\'');
        sb.append(", encrypted=").append(encrypted);
        sb.append(", encryptionType=").append(encryptionType);
        sb.append(", blockId='").append(blockId).append('\'');
        sb.append(", partitionId='").append(partitionId).append('\'');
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

    /**
     * getStorageClass().name() is called directly, so storageClass must be non-null when this
     * runs. The etag placed in the summary is whatever getEtag returns or derives at that moment.
     */
    public ZOSObjectSummary summary() {
        // Each call queries the preview service, and getEtag may fill in the etag field.
        return new ZOSObjectSummary.Builder()
                .key(this.getKey())
                .setPreviewFileId(StratusClientAPI.getPreviewEngineService().getPreviewOrThumbnailFileId(this.getBucket(), this))
                .version(this.getVersion())
                .lastModifiedAt(this.getLastModifiedDate())
                .etag(this.getEtag())
                .size(this.getContentLength())
                .storageClass(this.getStorageClass().name())
                .build();
    }

}
