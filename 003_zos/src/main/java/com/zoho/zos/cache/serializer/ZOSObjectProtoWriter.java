/*
 * Encodes a ZOSObject, including the name and guid of its bucket, into protobuf bytes for the
 * cache; ZOSObjectProtoReader decodes them. Entity enums are switched into the proto's nested enum
 * types, and the creation Timestamp is stored as epoch milliseconds.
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
		// version is optional; when null it stays unset and is read back as the proto default.
		if (object.getVersion() != null) {
			builder.setVersion(object.getVersion());
		}
		builder.setOwner(object.getOwner());
		builder.setContentType(object.getContentType());
		builder.setContentLength(object.getContentLength());
		builder.setContentLanguage(object.getContentLanguage());
		builder.setBlockId(object.getBlockId());
		builder.setPartitionId(object.getPartitionId());
		builder.setEncrypted(object.isEncrypted());
		// A null encryption or compression type makes its switch throw NullPointerException, so
		// both must be set; unmatched values leave the proto default.
		switch (object.getEncryptionType()) {
		case NONE:
			builder.setEncryptionType(ZOSObjectProto.ZOSObject.EncryptionType.NONE);
			break;

		case SSE_C:
			builder.setEncryptionType(ZOSObjectProto.ZOSObject.EncryptionType.SSE_C);
			break;

		case SSE_ZOS:
			builder.setEncryptionType(ZOSObjectProto.ZOSObject.EncryptionType.SSE_ZOS);
			break;

		default:
			break;
		}
		builder.setCompressed(object.isCompressed());
		switch (object.getCompressionType()) {
		case NONE:
			builder.setCompressionType(ZOSObjectProto.ZOSObject.CompressionType.NOT_COMPRESSED);
			break;

		case GZIP:
			builder.setCompressionType(ZOSObjectProto.ZOSObject.CompressionType.GZIP);
			break;
			
		case BR:
			builder.setCompressionType(ZOSObjectProto.ZOSObject.CompressionType.BR);
			break;

		default:
			break;
		}
		builder.setCompressedLength(object.getCompressedLength());
		// getBucket() must return a bucket whose name and guid are non-null, since builder setters
		// throw on null.
		builder.setBucketName(object.getBucket().getName());
		builder.setBucketGuid(object.getBucket().getGuid());
		builder.setEtag(object.getEtag());
		builder.setUserMetaLength(object.getUserMetadataLength());
		// A null createdAt is left out; the reader then turns the absent 0 into an epoch
		// Timestamp.
		if (object.getCreatedAt() != null) {
			builder.setCreatedAt(object.getCreatedAt().getTime());
		}
		builder.setUpdatedAt(object.getUpdatedAt());

		ZOSObjectProto.ZOSObject protoObject = builder.build();

		return ByteBuffer.wrap(protoObject.toByteArray());
	}

}
