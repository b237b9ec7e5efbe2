package com.zoho.previewengine.client;

import com.zoho.conf.Configuration;

/**
 * Stand-in for the preview engine client's event producer: instead of the message broker it
 * appends the serialised conversion event to the in-process queue of the topic named by the
 * setting {@code com.zoho.previewengine.mqueue.producer.topic}.
 */
public final class PreviewEngineEventProducer {

	static final String PRODUCER_TOPIC = "com.zoho.previewengine.mqueue.producer.topic";

	private PreviewEngineEventProducer() {
	}

	public static void sendDataToKafka(String partitionKey, byte[] conversionEventProtoBytes) {
		String topic = Configuration.getString(PRODUCER_TOPIC);
		if (topic == null || topic.isBlank()) {
			throw new IllegalStateException("Preview engine producer topic is not configured: " + PRODUCER_TOPIC);
		}
		PreviewEngineMessageQueue.send(topic, partitionKey, conversionEventProtoBytes);
	}
}
