package com.zoho.stratus.util;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

/**
 * Stand-in for the storage platform's random id generator: random (version 4) UUIDs; the Base64
 * forms encode the 16 raw bytes.
 */
public class UUIDGenerator extends AbstractUIDGenerator {

	@Override
	protected String next() {
		return UUID.randomUUID().toString();
	}

	@Override
	protected UUID nextNativeUID() {
		return UUID.randomUUID();
	}

	@Override
	protected String encodeUID(Base64.Encoder encoder, Object uid) {
		UUID uuid = (UUID) uid;
		ByteBuffer bytes = ByteBuffer.allocate(16);
		bytes.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
		return encoder.encodeToString(bytes.array());
	}
}
