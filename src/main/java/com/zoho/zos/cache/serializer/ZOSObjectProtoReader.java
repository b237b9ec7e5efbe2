/*
 * Rebuilds an object entity from protobuf bytes held in a Redis cache, acting as the counterpart
 * of the object writer. It parses the whole backing array, copies the scalar fields and translates
 * the encryption, compression and storage-class enums. It then attaches a bucket holding only the
 * name and guid.
 */
package com.zoho.zos.cache.serializer;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zoho.stratus.redis.serializer.RedisElementReader;
import com.zoho.stratus.redis.serializer.SerializationException;
import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.StorageClass;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.protobuf.ZOSObjectProto;

import java.nio.ByteBuffer;
import java.sql.Timestamp;

public class ZOSObjectProtoReader implements RedisElementReader<ZOSObject> {

    @Override
    public ZOSObject read(ByteBuffer buffer) {
        // Uses the entire backing array, so the buffer must be array-backed with the message
        // filling it, as the writer's wrapped array is.
        byte[] serializedBytes = buffer.array();
        ZOSObject object = new ZOSObject();
        ZOSObjectProto.ZOSObject protoObject;

        try {
            protoObject = ZOSObjectProto.ZOSObject.parseFrom(serializedBytes);
        } catch (InvalidProtocolBufferException e) {
            throw new SerializationException("Unable to parse parse from bytes", e);
        }

        object.setId(protoObject.getId());
        object.setKey(protoObject.getKey());
        object.setResourceId(protoObject.getResourceId());
        // The writer leaves out a null version; it reads back as null, not "".
        if (!protoObject.getVersion().isEmpty()) {
            object.setVersion(protoObject.getVersion());
        }
        object.setOwner(protoObject.getOwner());
        object.setUploadedBy(protoObject.getUploadedBy());
        object.setContentType(protoObject.getContentType());
        object.setContentLength(protoObject.getContentLength());
        object.setContentLanguage(protoObject.getContentLanguage());
        object.setBlockId(protoObject.getBlockId());
        object.setPartitionId(protoObject.getPartitionId());
        object.setEncrypted(protoObject.getEncrypted());

        // Proto constants map onto entity constants by name; a value with no case leaves the
        // entity default in place.
        switch (protoObject.getEncryptionType()) {
            case NONE -> object.setEncryptionType(EncryptionType.NONE);
            case SSE_C -> object.setEncryptionType(EncryptionType.SSE_C);
            case SSE_ZOS -> object.setEncryptionType(EncryptionType.SSE_ZOS);
        }

        object.setCompressed(protoObject.getCompressed());

        switch (protoObject.getCompressionType()) {
            // Proto NOT_COMPRESSED corresponds to entity NONE.
            case NOT_COMPRESSED -> object.setCompressionType(CompressionType.NONE);
            case GZIP -> object.setCompressionType(CompressionType.GZIP);
            case BR -> object.setCompressionType(CompressionType.BR);
        }

        object.setCompressedLength(protoObject.getCompressedLength());
        object.setUserMetadataLength(protoObject.getUserMetaLength());
        object.setEtag(protoObject.getEtag());
        // createdAt travels as epoch milliseconds, so 1500 becomes Timestamp(1500). When the
        // writer skipped a null createdAt, the field is 0, which yields the epoch instant rather
        // than null.
        object.setCreatedAt(new Timestamp(protoObject.getCreatedAt()));
        object.setUpdatedAt(protoObject.getUpdatedAt());
        object.setBigFile(protoObject.getBigFile());
        object.setTtl(protoObject.getTtl());
        object.setChecksum(protoObject.getContentChecksum());
        object.setUploadedAt(protoObject.getUploadedAt());

        // The entity keeps the storage class as the enum's name string, for example "ARCHIVE".
        switch (protoObject.getStorageClass()) {
            case STANDARD -> object.setStorageClass(StorageClass.STANDARD.name());
            case ARCHIVE -> object.setStorageClass(StorageClass.ARCHIVE.name());
        }

        // Only the name and guid are cached for the bucket, so every other bucket field stays at
        // its default.
        ZOSBucket bucket = new ZOSBucket();
        bucket.setName(protoObject.getBucketName());
        bucket.setGuid(protoObject.getBucketGuid());
        object.setBucket(bucket);
        return object;
    }
}
