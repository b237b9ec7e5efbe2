package com.zoho.stratus.bridge;

/**
 * Stand-in for the storage-server protocol's upload-failure body format (JSON, see
 * MessageSerializer).
 */
public final class UploadFailureInfoSerializer {

	private UploadFailureInfoSerializer() {
	}

	public static byte[] serialize(UploadFailureInfo info) {
		return MessageSerializer.toBytes(info);
	}

	public static UploadFailureInfo deserialize(byte[] body) throws MessageBodySerializationException {
		return MessageSerializer.fromBytes(body, UploadFailureInfo.class);
	}
}
