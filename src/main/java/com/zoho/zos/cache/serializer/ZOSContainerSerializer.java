/*
 * Converts a cached container between its entity form and a protobuf message, acting as both
 * reader and writer for a Redis store. write copies each entity field into a builder and wraps the
 * encoded bytes; read parses those bytes and copies the fields back using the same pairing. A
 * field added to one method must be added to the other.
 */
package com.zoho.zos.cache.serializer;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zoho.stratus.redis.serializer.RedisElementReader;
import com.zoho.stratus.redis.serializer.RedisElementWriter;
import com.zoho.stratus.redis.serializer.SerializationException;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.protobuf.ZOSContainerProto;

import java.nio.ByteBuffer;

public class ZOSContainerSerializer implements RedisElementReader<ZOSContainer>, RedisElementWriter<ZOSContainer> {

    @Override
    public ZOSContainer read(ByteBuffer buffer) {
        ZOSContainerProto.ZOSContainer protoContainer;
        try {
            // Parses from the buffer's position up to its limit; malformed bytes surface as a
            // SerializationException carrying the protobuf cause.
            protoContainer = ZOSContainerProto.ZOSContainer.parseFrom(buffer);
        } catch (InvalidProtocolBufferException e) {
            throw new SerializationException("Unable to parse parse from bytes", e);
        }
        // Name and bucket name go through the constructor; the proto field id maps to containerId
        // and bucketGuid maps to guid.
        ZOSContainer container = new ZOSContainer(protoContainer.getContainerName(), protoContainer.getBucketName());
        container.setBucketId(protoContainer.getBucketId());
        container.setContainerId(protoContainer.getId());
        container.setGuid(protoContainer.getBucketGuid());
        container.setOwner(protoContainer.getOwner());
        container.setUploadedBy(protoContainer.getUploadedBy());
        container.setResourceId(protoContainer.getResourceId());
        container.setVersionId(protoContainer.getVersionId());
        container.setGrid(protoContainer.getGrid());
        container.setCreatedAt(protoContainer.getCreatedAt());
        container.setUpdatedAt(protoContainer.getUpdatedAt());
        container.setDefaultEncryptionEnabled(protoContainer.getDefaultEncryption());
        container.setDataspaceId(protoContainer.getDataspaceId());
        container.setTtl(protoContainer.getTtl());
        container.setVersionType(protoContainer.getVersionType());
        return container;
    }

    @Override
    public ByteBuffer write(ZOSContainer container) {
        ZOSContainerProto.ZOSContainer.Builder builder = ZOSContainerProto.ZOSContainer.newBuilder();
        builder.setBucketId(container.getBucketId());
        builder.setId(container.getContainerId());
        builder.setContainerName(container.getContainerName());
        builder.setBucketName(container.getBucketName());
        builder.setBucketGuid(container.getGuid());
        builder.setOwner(container.getOwner());
        builder.setUploadedBy(container.getUploadedBy());
        builder.setResourceId(container.getResourceId());
        builder.setVersionId(container.getVersionId());
        // Grid is the only field guarded against null, and an absent grid reads back as the proto
        // default rather than null. The other values have no guard, so each must be non-null
        // wherever its type allows null.
        if (container.getGrid() != null) builder.setGrid(container.getGrid());
        builder.setCreatedAt(container.getCreatedAt());
        builder.setUpdatedAt(container.getUpdatedAt());
        builder.setDefaultEncryption(container.isDefaultEncryptionEnabled());
        builder.setDataspaceId(container.getDataspaceId());
        builder.setTtl(container.getTtl());
        builder.setVersionType(container.getVersionType());
        ZOSContainerProto.ZOSContainer containerProto = builder.build();
        // The returned buffer wraps a fresh byte array at position zero, which read can parse
        // directly.
        return ByteBuffer.wrap(containerProto.toByteArray());
    }
}
