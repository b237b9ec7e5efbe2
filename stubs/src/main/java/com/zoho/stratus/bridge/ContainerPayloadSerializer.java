package com.zoho.stratus.bridge;

/**
 * Stand-in for the storage-server protocol's container body format (JSON, see MessageSerializer).
 */
public final class ContainerPayloadSerializer {

	private ContainerPayloadSerializer() {
	}

	public static byte[] serialize(ContainerPayload payload) {
		return MessageSerializer.toBytes(payload);
	}

	public static ContainerPayload deserialize(byte[] body) throws MessageBodySerializationException {
		return MessageSerializer.fromBytes(body, ContainerPayload.class);
	}
}
