/*
 * Encodes a ZOSBucket into protobuf bytes for the cache, the inverse of ZOSBucketProtoReader.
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

		// Protobuf builder setters throw NullPointerException on null, so every field set here
		// without a check must be present on the bucket.
		builder.setId(bucket.getId());
		builder.setName(bucket.getName());
		builder.setBucketId(bucket.getBucketId());
		builder.setBucketGuid(bucket.getGuid());
		builder.setOwner(bucket.getOwner());
		// Optional fields are skipped when null, leaving the proto default, which the reader
		// returns in place of null.
		if(Objects.nonNull(bucket.getDataspaceId())) {
			builder.setDataspaceId(bucket.getDataspaceId());
		}
		builder.setDefaultEncryption(bucket.isDefaultEncryptionEnabled());
		builder.setVersioned(bucket.isVersioned());
		// createdAt must be non-null; it is stored as epoch milliseconds through getTime().
		builder.setCreatedAt(bucket.getCreatedAt().getTime());

		if(Objects.nonNull(bucket.getGrid())) {
			builder.setGrid(bucket.getGrid());
		}

		if (bucket.getPolicyId() != null) {
			builder.setPolicyId(bucket.getPolicyId());
		}

		if (bucket.getLifecycleId() != null) {
			builder.setLifecycleId(bucket.getLifecycleId());
		}

		
        builder.setUpdatedAt(bucket.getUpdatedAt());

        ZOSBucketProto.ZOSBucket bucketProto = builder.build();

        // The buffer wraps a freshly built array, so it starts at position 0 and holds exactly
        // this message.
        return ByteBuffer.wrap(bucketProto.toByteArray());
	}
}
