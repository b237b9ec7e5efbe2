package com.zoho.stratus.redis.serializer;

import java.nio.ByteBuffer;

/**
 * Stand-in for the storage platform's Redis value writer: turns a value into the bytes to store
 * (the buffer's remaining bytes).
 */
public interface RedisElementWriter<T> {

	ByteBuffer write(T value);
}
