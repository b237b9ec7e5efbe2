package com.zoho.stratus.redis.serializer;

import java.nio.ByteBuffer;

/**
 * Stand-in for the storage platform's Redis reader/writer pair: how a value of type T is written
 * to and read from the bytes stored in Redis.
 */
public final class SerializationPair<T> {

	private final RedisElementReader<? extends T> reader;
	private final RedisElementWriter<? super T> writer;

	private SerializationPair(RedisElementReader<? extends T> reader, RedisElementWriter<? super T> writer) {
		this.reader = reader;
		this.writer = writer;
	}

	public static <T> SerializationPair<T> fromSerializer(RedisSerializer<T> serializer) {
		return new SerializationPair<>(buffer -> serializer.deserialize(bytes(buffer)),
				value -> ByteBuffer.wrap(serializer.serialize(value)));
	}

	public static <T> SerializationPair<T> of(RedisElementReader<? extends T> reader, RedisElementWriter<? super T> writer) {
		return new SerializationPair<>(reader, writer);
	}

	/** Reads a value from the stored bytes. */
	public T read(byte[] stored) {
		return reader.read(ByteBuffer.wrap(stored));
	}

	/** The bytes to store for the value. */
	public byte[] write(T value) {
		return bytes(writer.write(value));
	}

	private static byte[] bytes(ByteBuffer buffer) {
		if (buffer.hasArray() && buffer.arrayOffset() == 0 && buffer.position() == 0
				&& buffer.remaining() == buffer.array().length) {
			return buffer.array();
		}
		byte[] copy = new byte[buffer.remaining()];
		buffer.duplicate().get(copy);
		return copy;
	}
}
