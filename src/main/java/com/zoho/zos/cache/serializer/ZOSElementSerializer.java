/*
 * Converts a cached element between its entity form and a protobuf message, serving as both reader
 * and writer for a Redis store. write copies each entity field into a builder, translates the
 * encryption and compression enums, and returns the encoded bytes; read parses those bytes and
 * reverses every mapping. The two methods must stay in step: the field pairings and enum tables
 * mirror each other, so a field or constant added to one needs the matching change in the other.
 */
package com.zoho.zos.cache.serializer;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zoho.stratus.redis.serializer.RedisElementReader;
import com.zoho.stratus.redis.serializer.RedisElementWriter;
import com.zoho.stratus.redis.serializer.SerializationException;
import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.protobuf.ZOSElementProto;

import java.nio.ByteBuffer;

public class ZOSElementSerializer implements RedisElementWriter<ZOSElement>, RedisElementReader<ZOSElement> {

    @Override
    public ZOSElement read(ByteBuffer buffer) {
        // Takes the buffer's whole backing array rather than its position-to-limit window, so the
        // buffer must be array-backed and hold only the encoded message; a buffer returned by
        // write meets both conditions.
        byte[] serializedBytes = buffer.array();
        ZOSElement element = new ZOSElement();
        ZOSElementProto.ZOSElement protoElement;
        try {
            protoElement = ZOSElementProto.ZOSElement.parseFrom(serializedBytes);
        } catch (InvalidProtocolBufferException e) {
            throw new SerializationException("Unable to parse parse from bytes", e);
        }

        element.setElementId(protoElement.getId());
        element.setBucketId(protoElement.getBucketId());
        element.setContainerName(protoElement.getContainerName());
        element.setElementName(protoElement.getElementName());
        element.setResourceId(protoElement.getResourceId());
        element.setVersionId(protoElement.getVersionId());
        element.setBlockId(protoElement.getBlockId());
        element.setOwner(protoElement.getOwner());
        element.setUploadedBy(protoElement.getUploadedBy());
        element.setEncrypted(protoElement.getEncrypted());

        // Maps the proto encryption enum onto the entity enum by name; a value with no case here
        // leaves the element's encryption type at its constructor default.
        switch (protoElement.getEncryptionType()) {
            case NONE :
                element.setEncryptionType(EncryptionType.NONE);
                break;
            case SSE_C :
                element.setEncryptionType(EncryptionType.SSE_C);
                break;
            case SSE_ZOS :
                element.setEncryptionType(EncryptionType.SSE_ZOS);
                break;
        }

        element.setContentType(protoElement.getContentType());
        element.setSize(protoElement.getSize());
        element.setChecksum(protoElement.getChecksum());
        element.setCompressed(protoElement.getCompressed());

        // Proto NOT_COMPRESSED becomes entity NONE, while the other two constants share their
        // names. An unmatched value leaves the default in place.
        switch (protoElement.getCompressionType()) {
            case NOT_COMPRESSED :
                element.setCompressionType(CompressionType.NONE);
                break;
            case GZIP :
                element.setCompressionType(CompressionType.GZIP);
                break;
            case BR :
                element.setCompressionType(CompressionType.BR);
                break;
        }

        element.setCompressedLength(protoElement.getCompressedLength());
        element.setTtl(protoElement.getTtl());
        element.setCreatedAt(protoElement.getCreatedAt());
        element.setUpdatedAt(protoElement.getUpdatedAt());
        element.setBigFile(protoElement.getBigFile());
        element.setPartitionId(protoElement.getPartitionId());
        return element;
    }

    @Override
    public ByteBuffer write(ZOSElement element) {

        ZOSElementProto.ZOSElement.Builder builder = ZOSElementProto.ZOSElement.newBuilder();
        builder.setId(element.getElementId());
        builder.setBucketId(element.getBucketId());
        builder.setContainerName(element.getContainerName());
        builder.setElementName(element.getElementName());
        builder.setResourceId(element.getResourceId());

        // Protobuf setters reject null, so a null version is left out; read then sees the proto
        // default empty string rather than null.
        if (element.getVersionId() != null) {
            builder.setVersionId(element.getVersionId());
        }

        builder.setBlockId(element.getBlockId());
        builder.setOwner(element.getOwner());
        builder.setUploadedBy(element.getUploadedBy());
        builder.setEncrypted(element.isEncrypted());

        // Switching on a null encryption type throws, so every element written needs one set; an
        // entity constant without a case here leaves the proto default.
        switch (element.getEncryptionType()) {
            case NONE :
                builder.setEncryptionType(ZOSElementProto.ZOSElement.EncryptionType.NONE);
                break;
            case SSE_C :
                builder.setEncryptionType(ZOSElementProto.ZOSElement.EncryptionType.SSE_C);
                break;
            case SSE_ZOS :
                builder.setEncryptionType(ZOSElementProto.ZOSElement.EncryptionType.SSE_ZOS);
                break;
        }

        builder.setContentType(element.getContentType());
        builder.setSize(element.getSize());
        builder.setChecksum(element.getChecksum());
        builder.setCompressed(element.isCompressed());

        // This is the inverse of the table in read: entity NONE is written as NOT_COMPRESSED. As
        // with encryption, the compression type must be non-null.
        switch (element.getCompressionType()) {
            case NONE :
                builder.setCompressionType(ZOSElementProto.ZOSElement.CompressionType.NOT_COMPRESSED);
                break;
            case GZIP :
                builder.setCompressionType(ZOSElementProto.ZOSElement.CompressionType.GZIP);
                break;
            case BR :
                builder.setCompressionType(ZOSElementProto.ZOSElement.CompressionType.BR);
                break;
        }

        builder.setCompressedLength(element.getCompressedLength());
        builder.setTtl(element.getTtl());
        builder.setCreatedAt(element.getCreatedAt());
        builder.setUpdatedAt(element.getUpdatedAt());
        builder.setBigFile(element.isBigFile());
        builder.setPartitionId(element.getPartitionId());

        ZOSElementProto.ZOSElement protoElement = builder.build();
        // Wraps a fresh array exactly the size of the message, which is what read's use of the
        // whole backing array expects.
        return ByteBuffer.wrap(protoElement.toByteArray());
    }
}
