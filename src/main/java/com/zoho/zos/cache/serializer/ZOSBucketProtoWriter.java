/*
 * Encodes a ZOSBucket as protobuf bytes for Redis; ZOSBucketProtoReader decodes them. Four
 * nullable fields are copied only when present, because generated protobuf setters throw
 * NullPointerException on null. Other object fields are passed as they are, so a null name, guid,
 * owner, createdAt or partition list makes the write fail.
 */
package com.zoho.zos.cache.serializer;

import com.zoho.stratus.redis.serializer.RedisElementWriter;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.protobuf.ZOSBucketProto;

import java.nio.ByteBuffer;
import java.util.Objects;

public class ZOSBucketProtoWriter implements RedisElementWriter<ZOSBucket> {
    @Override
    public ByteBuffer write(ZOSBucket bucket) {
        ZOSBucketProto.ZOSBucket.Builder builder = ZOSBucketProto.ZOSBucket.newBuilder();

        builder.setId(bucket.getId());
        builder.setName(bucket.getName());
        builder.setBucketId(bucket.getBucketId());
        builder.setBucketGuid(bucket.getGuid());
        builder.setOwner(bucket.getOwner());
        // The nonNull check and the != null checks below do the same thing; either way the field
        // is left unset and reads back as the default.
        if (Objects.nonNull(bucket.getDataspaceId())) {
            builder.setDataspaceId(bucket.getDataspaceId());
        }
        builder.setDefaultEncryption(bucket.isDefaultEncryptionEnabled());
        builder.setVersioned(bucket.isVersioned());
        // createdAt must be non-null here, because getTime() is called on it directly.
        builder.setCreatedAt(bucket.getCreatedAt().getTime());
        if (Objects.nonNull(bucket.getGrid())) {
            builder.setGrid(bucket.getGrid());
        }
        if (bucket.getPolicyId() != null) {
            builder.setPolicyId(bucket.getPolicyId());
        }
        if (bucket.getLifecycleId() != null) {
            builder.setLifecycleId(bucket.getLifecycleId());
        }
        builder.setUpdatedAt(bucket.getUpdatedAt());
        // The builder is new, so the proto list ends up holding exactly the entity's partitions.
        builder.addAllActivePartitions(bucket.getActivePartitions());
        builder.setMaxPartitions(bucket.getMaxPartitions());

        ZOSBucketProto.ZOSBucket bucketProto = builder.build();

        // The buffer wraps the array without copying it, with position 0 and limit equal to the
        // encoded length.
        return ByteBuffer.wrap(bucketProto.toByteArray());
    }
}
