package com.zoho.stratus.redis.serializer;

import java.nio.ByteBuffer;

/**
 * Stand-in for the storage platform's Redis value reader: turns stored bytes (a buffer wrapping
 * exactly the value) back into a value.
 */
public interface RedisElementReader<T> {

	T read(ByteBuffer buffer);
}
