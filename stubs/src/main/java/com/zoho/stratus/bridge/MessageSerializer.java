package com.zoho.stratus.bridge;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Stand-in for the storage-server protocol's metadata body format. Every body of the protocol is
 * the JSON of the message's fields (UTF-8); unknown fields are ignored when reading.
 */
public final class MessageSerializer {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.GETTER, Visibility.NONE)
			.setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE)
			.setVisibility(PropertyAccessor.SETTER, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private MessageSerializer() {
	}

	public static byte[] serialize(MetadataMessage message) {
		return toBytes(message);
	}

	public static MetadataMessage deserialize(byte[] body) throws MessageBodySerializationException {
		return fromBytes(body, MetadataMessage.class);
	}

	static byte[] toBytes(Object body) {
		try {
			return MAPPER.writeValueAsBytes(body);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Unable to write " + body.getClass().getSimpleName(), e);
		}
	}

	static <T> T fromBytes(byte[] body, Class<T> type) throws MessageBodySerializationException {
		if (body == null || body.length == 0) {
			throw new MessageBodySerializationException("Empty " + type.getSimpleName() + " body");
		}
		try {
			return MAPPER.readValue(body, type);
		} catch (IOException e) {
			throw new MessageBodySerializationException("Unable to read " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}
}
