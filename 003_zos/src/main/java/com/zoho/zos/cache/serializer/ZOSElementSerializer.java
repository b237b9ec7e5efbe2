/*
 * Serializes ZOSElement entities to protobuf bytes for the cache and parses them back, acting as
 * both writer and reader. Beyond copying plain fields, both directions translate the encryption
 * and compression enums between the entity's types and the proto's nested types, mapping the
 * entity's CompressionType.NONE to the proto's NOT_COMPRESSED. write returns a wrapped fresh
 * array, which read depends on because it parses the buffer's whole backing array.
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

		// array() returns the entire backing array, ignoring position and limit, so the buffer
		// must be array-backed, writable and hold exactly one encoded element; a buffer from write
		// meets this.
		byte[] serializedBytes = buffer.array();

		ZOSElement element = new ZOSElement();

		ZOSElementProto.ZOSElement protoElement = null;

		try {
			// Malformed bytes are rethrown as the serializer library's SerializationException.
			protoElement = ZOSElementProto.ZOSElement.parseFrom(serializedBytes);
		} 
		catch (InvalidProtocolBufferException e) {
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
		element.setEncrypted(protoElement.getEncrypted());
		// Any proto value not matched by a case falls to default and leaves the entity's
		// encryption type unset by this method.
		switch (protoElement.getEncryptionType()) {
		case NONE:
			element.setEncryptionType(EncryptionType.NONE);
			break;

		case SSE_C:
			element.setEncryptionType(EncryptionType.SSE_C);
			break;

		case SSE_ZOS:
			element.setEncryptionType(EncryptionType.SSE_ZOS);
			break;

		default:
			break;
		}
		element.setContentType(protoElement.getContentType());
		element.setSize(protoElement.getSize());
		element.setChecksum(protoElement.getChecksum());
		element.setCompressed(protoElement.getCompressed());
		// Proto NOT_COMPRESSED maps to the entity's CompressionType.NONE; unmatched values are
		// skipped as above.
		switch (protoElement.getCompressionType()) {
		case NOT_COMPRESSED:
			element.setCompressionType(CompressionType.NONE);
			break;

		case GZIP:
			element.setCompressionType(CompressionType.GZIP);
			break;
			
		case BR :
			element.setCompressionType(CompressionType.BR);
			break;

		default:
			break;
		}
		element.setCompressedLength(protoElement.getCompressedLength());
		element.setTtl(protoElement.getTtl());
		element.setCreatedAt(protoElement.getCreatedAt());
		element.setUpdatedAt(protoElement.getUpdatedAt());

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
		// versionId is optional; when null it is not written, and read later returns the proto
		// default for it instead of null.
		if (element.getVersionId() != null) {
			builder.setVersionId(element.getVersionId());
		}
		builder.setBlockId(element.getBlockId());
		builder.setOwner(element.getOwner());
		builder.setEncrypted(element.isEncrypted());
		// Switching on a null enum throws NullPointerException, so encryptionType must be set
		// before write; unmatched values leave the proto field at its default.
		switch (element.getEncryptionType()) {
		case NONE:
			builder.setEncryptionType(ZOSElementProto.ZOSElement.EncryptionType.NONE);
			break;

		case SSE_C:
			builder.setEncryptionType(ZOSElementProto.ZOSElement.EncryptionType.SSE_C);
			break;

		case SSE_ZOS:
			builder.setEncryptionType(ZOSElementProto.ZOSElement.EncryptionType.SSE_ZOS);
			break;

		default:
			break;
		}
		builder.setContentType(element.getContentType());
		builder.setSize(element.getSize());
		builder.setChecksum(element.getChecksum());
		builder.setCompressed(element.isCompressed());
		// The same holds for compressionType; entity NONE is written as NOT_COMPRESSED so read
		// maps it back to NONE.
		switch (element.getCompressionType()) {
		case NONE:
			builder.setCompressionType(ZOSElementProto.ZOSElement.CompressionType.NOT_COMPRESSED);
			break;

		case GZIP:
			builder.setCompressionType(ZOSElementProto.ZOSElement.CompressionType.GZIP);
			break;
			
		case BR:
			builder.setCompressionType(ZOSElementProto.ZOSElement.CompressionType.BR);
			break;

		default:
			break;
		}
		builder.setCompressedLength(element.getCompressedLength());
		builder.setTtl(element.getTtl());
		builder.setCreatedAt(element.getCreatedAt());
		builder.setUpdatedAt(element.getUpdatedAt());

		ZOSElementProto.ZOSElement protoElement = builder.build();

		// The wrapped array starts at offset 0 and is filled by the message, which read's use of
		// array() requires.
		return ByteBuffer.wrap(protoElement.toByteArray());
	}

}
