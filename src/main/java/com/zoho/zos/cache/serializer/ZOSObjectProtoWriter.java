/*
 * Encodes an object entity as protobuf bytes for a Redis cache, acting as the counterpart of the
 * object reader. Each field is copied into a builder and enums are translated constant by
 * constant. The bucket is reduced to its name and guid before the built message is wrapped in a
 * buffer.
 */
package com.zoho.zos.cache.serializer;

import com.zoho.stratus.redis.serializer.RedisElementWriter;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.protobuf.ZOSObjectProto;

import java.nio.ByteBuffer;

public class ZOSObjectProtoWriter implements RedisElementWriter<ZOSObject> {

    @Override
    public ByteBuffer write(ZOSObject object) {

        ZOSObjectProto.ZOSObject.Builder builder = ZOSObjectProto.ZOSObject.newBuilder();
        builder.setId(object.getId());
        builder.setKey(object.getKey());
        builder.setResourceId(object.getResourceId());

        // Protobuf setters reject null, so a missing version is omitted; the reader turns the
        // resulting empty string back into null.
        if (object.getVersion() != null) {
            builder.setVersion(object.getVersion());
        }

        builder.setOwner(object.getOwner());
        builder.setUploadedBy(object.getUploadedBy());
        builder.setContentType(object.getContentType());
        builder.setContentLength(object.getContentLength());
        builder.setContentLanguage(object.getContentLanguage());
        builder.setBlockId(object.getBlockId());
        builder.setPartitionId(object.getPartitionId());
        builder.setEncrypted(object.isEncrypted());
        builder.setTtl(object.getTtl());

        // Encryption, compression and storage class are switched on directly, so each must be
        // non-null on the entity.
        switch (object.getEncryptionType()) {
            case NONE -> builder.setEncryptionType(ZOSObjectProto.ZOSObject.EncryptionType.NONE);
            case SSE_C -> builder.setEncryptionType(ZOSObjectProto.ZOSObject.EncryptionType.SSE_C);
            case SSE_ZOS -> builder.setEncryptionType(ZOSObjectProto.ZOSObject.EncryptionType.SSE_ZOS);
        }

        builder.setCompressed(object.isCompressed());

        switch (object.getCompressionType()) {
            // Entity NONE is written as proto NOT_COMPRESSED.
            case NONE -> builder.setCompressionType(ZOSObjectProto.ZOSObject.CompressionType.NOT_COMPRESSED);
            case GZIP -> builder.setCompressionType(ZOSObjectProto.ZOSObject.CompressionType.GZIP);
            case BR -> builder.setCompressionType(ZOSObjectProto.ZOSObject.CompressionType.BR);
        }

        builder.setCompressedLength(object.getCompressedLength());
        // The bucket must be set, and only its name and guid are stored.
        builder.setBucketName(object.getBucket().getName());
        builder.setBucketGuid(object.getBucket().getGuid());
        builder.setEtag(object.getEtag());
        builder.setUserMetaLength(object.getUserMetadataLength());

        // Stored as epoch milliseconds; a null createdAt leaves the field at 0.
        if (object.getCreatedAt() != null) {
            builder.setCreatedAt(object.getCreatedAt().getTime());
        }

        builder.setUpdatedAt(object.getUpdatedAt());
        builder.setBigFile(object.isBigFile());
        builder.setContentChecksum(object.getChecksum());
        builder.setUploadedAt(object.getUploadedAt());

        switch (object.getStorageClass()) {
            case STANDARD -> builder.setStorageClass(ZOSObjectProto.ZOSObject.StorageClass.STANDARD);
            case ARCHIVE -> builder.setStorageClass(ZOSObjectProto.ZOSObject.StorageClass.ARCHIVE);
        }

        ZOSObjectProto.ZOSObject protoObject = builder.build();
        // The buffer wraps an array holding exactly the message, which suits the reader's use of
        // the whole backing array.
        return ByteBuffer.wrap(protoObject.toByteArray());
    }
}
