package com.zoho.previewengine.client;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the message broker between the application and the preview engine: one in-process
 * queue per topic. The producer appends to its topic, the consumer threads take from theirs; a
 * message taken by one consumer is gone for the others, as within one consumer group.
 */
public final class PreviewEngineMessageQueue {

	public record Message(String key, byte[] value) {
	}

	private static final Map<String, BlockingQueue<Message>> TOPICS = new ConcurrentHashMap<>();

	private PreviewEngineMessageQueue() {
	}

	private static BlockingQueue<Message> topic(String name) {
		return TOPICS.computeIfAbsent(name.trim(), t -> new LinkedBlockingQueue<>());
	}

	public static void send(String topic, String key, byte[] value) {
		topic(topic).add(new Message(key, value.clone()));
	}

	/** Waits up to the timeout for the next message of the topic; null when none came. */
	public static Message poll(String topic, long timeout, TimeUnit unit) throws InterruptedException {
		return topic(topic).poll(timeout, unit);
	}

	/** Moves the messages already waiting in the topic into the target, without waiting. */
	static void drainTo(String topic, Collection<Message> target) {
		topic(topic).drainTo(target);
	}
}
