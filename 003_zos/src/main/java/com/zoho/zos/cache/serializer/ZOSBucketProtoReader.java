/*
 * Decodes a protobuf-encoded bucket from a cache buffer into a new ZOSBucket, copying each proto
 * field onto the entity through its setter; ZOSBucketProtoWriter produces the matching bytes.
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
			// Parses from the buffer's current position up to its limit; malformed bytes are
			// rethrown below as the serializer library's SerializationException.
			protoBucket = ZOSBucketProto.ZOSBucket.parseFrom(buffer);
		} 
		catch (InvalidProtocolBufferException e) {
			throw new SerializationException("Unable to parse parse from bytes", e);
		}

		ZOSBucket bucket = new ZOSBucket();

		bucket.setId(protoBucket.getId());
		bucket.setName(protoBucket.getName());
		bucket.setBucketId(protoBucket.getBucketId());
		bucket.setGuid(protoBucket.getBucketGuid());
		bucket.setOwner(protoBucket.getOwner());
		bucket.setDataspaceId(protoBucket.getDataspaceId());
		bucket.setDefaultEncryptionEnabled(protoBucket.getDefaultEncryption());
		bucket.setVersioned(protoBucket.getVersioned());
		// The proto holds creation time as epoch milliseconds, rebuilt here into a Timestamp.
		bucket.setCreatedAt(new Timestamp(protoBucket.getCreatedAt()));
		// Fields the writer skips when null, such as grid, policyId and lifecycleId, come back as
		// the proto default value rather than null.
		bucket.setGrid(protoBucket.getGrid());
		bucket.setPolicyId(protoBucket.getPolicyId());
		bucket.setLifecycleId(protoBucket.getLifecycleId());
		bucket.setUpdatedAt(protoBucket.getUpdatedAt());

		return bucket;
	}
}
