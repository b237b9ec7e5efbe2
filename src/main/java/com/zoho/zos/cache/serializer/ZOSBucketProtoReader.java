/*
 * Turns a protobuf-encoded bucket held in a Redis byte buffer back into a ZOSBucket entity,
 * copying each field by hand. It mirrors ZOSBucketProtoWriter field for field. Parsing happens
 * before the entity is created, so bad bytes never yield a partly filled bucket.
 */
package com.zoho.zos.cache.serializer;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zoho.stratus.redis.serializer.RedisElementReader;
import com.zoho.stratus.redis.serializer.SerializationException;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.protobuf.ZOSBucketProto;

import java.nio.ByteBuffer;
import java.sql.Timestamp;

public class ZOSBucketProtoReader implements RedisElementReader<ZOSBucket> {

    @Override
    public ZOSBucket read(ByteBuffer buffer) {
        ZOSBucketProto.ZOSBucket protoBucket;

        try {
            protoBucket = ZOSBucketProto.ZOSBucket.parseFrom(buffer);
        } catch (InvalidProtocolBufferException e) {
            // A malformed buffer is rethrown as the Redis layer's SerializationException, keeping
            // the protobuf cause.
            throw new SerializationException("Unable to parse parse from bytes", e);
        }

        ZOSBucket bucket = new ZOSBucket();

        bucket.setId(protoBucket.getId());
        bucket.setName(protoBucket.getName());
        bucket.setBucketId(protoBucket.getBucketId());
        // The proto field is named bucketGuid while the entity calls it guid; the writer maps the
        // same pair.
        bucket.setGuid(protoBucket.getBucketGuid());
        bucket.setOwner(protoBucket.getOwner());
        // When the writer skipped a null dataspaceId, grid, policyId or lifecycleId, the getter
        // here returns the protobuf default value, not null.
        bucket.setDataspaceId(protoBucket.getDataspaceId());
        bucket.setDefaultEncryptionEnabled(protoBucket.getDefaultEncryption());
        bucket.setVersioned(protoBucket.getVersioned());
        // createdAt travels as epoch milliseconds from getTime(), so precision below a millisecond
        // is lost on a round trip.
        bucket.setCreatedAt(new Timestamp(protoBucket.getCreatedAt()));
        bucket.setGrid(protoBucket.getGrid());
        bucket.setPolicyId(protoBucket.getPolicyId());
        bucket.setLifecycleId(protoBucket.getLifecycleId());
        bucket.setUpdatedAt(protoBucket.getUpdatedAt());
        bucket.setActivePartitions(protoBucket.getActivePartitionsList());
        bucket.setMaxPartitions(protoBucket.getMaxPartitions());

        return bucket;
    }
}
