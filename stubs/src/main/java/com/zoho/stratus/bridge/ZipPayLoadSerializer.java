package com.zoho.stratus.bridge;

/**
 * Stand-in for the storage-server protocol's zip body format (JSON, see MessageSerializer).
 */
public final class ZipPayLoadSerializer {

	private ZipPayLoadSerializer() {
	}

	public static byte[] serialize(ZipPayLoad payload) {
		return MessageSerializer.toBytes(payload);
	}

	public static ZipPayLoad deserialize(byte[] body) throws MessageBodySerializationException {
		return MessageSerializer.fromBytes(body, ZipPayLoad.class);
	}
}
