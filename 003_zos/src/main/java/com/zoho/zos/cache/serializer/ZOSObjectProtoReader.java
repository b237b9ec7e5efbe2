/*
 * Rebuilds a ZOSObject from the protobuf bytes written by ZOSObjectProtoWriter, copying scalar
 * fields, mapping the proto's encryption and compression enums onto the entity's types, and
 * turning epoch milliseconds into a Timestamp. The object's bucket is recreated as a new ZOSBucket
 * holding only the name and guid the proto carries.
 */
package com.zoho.zos.cache.serializer;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zoho.stratus.redis.serializer.RedisElementReader;
import com.zoho.stratus.redis.serializer.SerializationException;
import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.protobuf.ZOSObjectProto;

import java.nio.ByteBuffer;
import java.sql.Timestamp;

public class ZOSObjectProtoReader implements RedisElementReader<ZOSObject> {

	@Override
	public ZOSObject read(ByteBuffer buffer) {

		// The whole backing array is parsed regardless of position and limit, so the buffer must
		// be array-backed and contain exactly one message.
		byte[] serializedBytes = buffer.array();

		ZOSObject object = new ZOSObject();
		ZOSObjectProto.ZOSObject protoObject = null;

		try {
			protoObject = ZOSObjectProto.ZOSObject.parseFrom(serializedBytes);
		} 
		catch (InvalidProtocolBufferException e) {
			throw new SerializationException("Unable to parse parse from bytes", e);
		}

		object.setId(protoObject.getId());
		object.setKey(protoObject.getKey());
		object.setResourceId(protoObject.getResourceId());
		object.setVersion(protoObject.getVersion());
		object.setOwner(protoObject.getOwner());
		object.setContentType(protoObject.getContentType());
		object.setContentLength(protoObject.getContentLength());
		object.setContentLanguage(protoObject.getContentLanguage());
		object.setBlockId(protoObject.getBlockId());
		object.setPartitionId(protoObject.getPartitionId());
		object.setEncrypted(protoObject.getEncrypted());
		// Unmatched proto values fall to default, leaving the encryption type unset by this
		// method.
		switch (protoObject.getEncryptionType()) {
		case NONE:
			object.setEncryptionType(EncryptionType.NONE);
			break;

		case SSE_C:
			object.setEncryptionType(EncryptionType.SSE_C);
			break;

		case SSE_ZOS:
			object.setEncryptionType(EncryptionType.SSE_ZOS);
			break;

		default:
			break;
		}
		object.setCompressed(protoObject.getCompressed());
		// NOT_COMPRESSED maps to the entity's CompressionType.NONE; unmatched values are skipped.
		switch (protoObject.getCompressionType()) {
		case NOT_COMPRESSED:
			object.setCompressionType(CompressionType.NONE);
			break;

		case GZIP:
			object.setCompressionType(CompressionType.GZIP);
			break;
			
		case BR:
			object.setCompressionType(CompressionType.BR);
			break;

		default:
			break;
		}
		object.setCompressedLength(protoObject.getCompressedLength());
		object.setUserMetadataLength(protoObject.getUserMetaLength());
		object.setEtag(protoObject.getEtag());
		// The writer skips createdAt when null, so that case reads back as 0 here and becomes a
		// Timestamp at the epoch, not null.
		object.setCreatedAt(new Timestamp(protoObject.getCreatedAt()));
		object.setUpdatedAt(protoObject.getUpdatedAt());

		// Only name and guid are restored; every other bucket field keeps whatever a new ZOSBucket
		// starts with.
		ZOSBucket bucket = new ZOSBucket();
		bucket.setName(protoObject.getBucketName());
		bucket.setGuid(protoObject.getBucketGuid());

		object.setBucket(bucket);

		return object;
	}

}
