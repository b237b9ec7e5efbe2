/*
 * Converts ZOSContainer entities to and from protobuf bytes for the cache, acting as both reader
 * and writer. write copies every field into a builder, skipping grid when null; read parses the
 * bytes and rebuilds the entity, passing container and bucket names to its constructor and setting
 * the rest afterward. The two methods must stay in step field by field, since anything write omits
 * comes back from read as the proto default.
 */
package com.zoho.zos.cache.serializer;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zoho.stratus.redis.serializer.RedisElementReader;
import com.zoho.stratus.redis.serializer.RedisElementWriter;
import com.zoho.stratus.redis.serializer.SerializationException;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.protobuf.ZOSContainerProto;

import java.nio.ByteBuffer;

public class ZOSContainerSerializer implements RedisElementReader<ZOSContainer>, RedisElementWriter<ZOSContainer>{

	@Override
	public ZOSContainer read(ByteBuffer buffer) {
		
		ZOSContainerProto.ZOSContainer protoContainer;
		
		try {
			// Reads from the buffer's position to its limit; parse failures surface as
			// SerializationException.
			protoContainer = ZOSContainerProto.ZOSContainer.parseFrom(buffer);
		} 
		catch(InvalidProtocolBufferException e) {
			throw new SerializationException("Unable to parse parse from bytes", e);
		}
		
		ZOSContainer container = new ZOSContainer(protoContainer.getContainerName(), protoContainer.getBucketName());
		container.setBucketId(protoContainer.getBucketId());
		container.setContainerId(protoContainer.getId());
		container.setGuid(protoContainer.getBucketGuid());
		container.setOwner(protoContainer.getOwner());
		container.setResourceId(protoContainer.getResourceId());
		container.setVersionId(protoContainer.getVersionId());
		// grid is absent when write saw null, so this yields the proto default instead of null.
		container.setGrid(protoContainer.getGrid());
		container.setCreatedAt(protoContainer.getCreatedAt());
		container.setUpdatedAt(protoContainer.getUpdatedAt());
		
		return container;
	}

	@Override
	public ByteBuffer write(ZOSContainer container) {
		
		ZOSContainerProto.ZOSContainer.Builder builder = ZOSContainerProto.ZOSContainer.newBuilder();
		
		// Every field except grid is set without a null check, and protobuf builder setters throw
		// NullPointerException on null, so these values must be present.
		builder.setBucketId(container.getBucketId());
		builder.setId(container.getContainerId());
		builder.setContainerName(container.getContainerName());
		builder.setBucketName(container.getBucketName());
		builder.setBucketGuid(container.getGuid());
		builder.setOwner(container.getOwner());
		builder.setResourceId(container.getResourceId());
		builder.setVersionId(container.getVersionId());

        if(container.getGrid() != null){
            builder.setGrid(container.getGrid());
        }
        builder.setCreatedAt(container.getCreatedAt());
        builder.setUpdatedAt(container.getUpdatedAt());

        ZOSContainerProto.ZOSContainer containerProto = builder.build();

        return ByteBuffer.wrap(containerProto.toByteArray());
		
	}

}
