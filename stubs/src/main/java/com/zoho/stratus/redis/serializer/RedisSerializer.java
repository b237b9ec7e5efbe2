package com.zoho.stratus.redis.serializer;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the storage platform's Redis serializer: a value to bytes and back.
 */
public interface RedisSerializer<T> {

	byte[] serialize(T value);

	T deserialize(byte[] bytes);

	/** UTF-8 strings; null stays null. */
	static RedisSerializer<String> string() {
		return new RedisSerializer<String>() {
			@Override
			public byte[] serialize(String value) {
				return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
			}

			@Override
			public String deserialize(byte[] bytes) {
				return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
			}
		};
	}
}
