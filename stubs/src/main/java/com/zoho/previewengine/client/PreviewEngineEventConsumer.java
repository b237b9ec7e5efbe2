package com.zoho.previewengine.client;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zoho.conf.Configuration;
import com.zoho.viewer.event.ConversionEventProto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the preview engine client's event consumer: instead of the message broker, consumer
 * threads take the engine's callback events from the in-process queues of the topics named by the
 * setting {@code com.zoho.previewengine.mqueue.consumer.topics} (comma-separated), parse them and
 * hand them to one instance of the application's handler class. When several events are already
 * waiting they are handed on as one batch.
 */
public class PreviewEngineEventConsumer {

	private static final Logger LOG = Logger.getLogger(PreviewEngineEventConsumer.class.getName());
	static final String CONSUMER_TOPICS = "com.zoho.previewengine.mqueue.consumer.topics";

	private final String consumerGroupName;
	private final PreviewEngineEventHandler handler;

	public PreviewEngineEventConsumer(String consumerGroupName, Class<? extends PreviewEngineEventHandler> handlerClass) throws ReflectiveOperationException {
		this.consumerGroupName = consumerGroupName;
		this.handler = handlerClass.getDeclaredConstructor().newInstance();
	}

	public void initialize(int threadCount) {
		String setting = Configuration.getString(CONSUMER_TOPICS);
		List<String> topics = setting == null ? List.of()
				: Arrays.stream(setting.split(",")).map(String::trim).filter(t -> !t.isEmpty()).toList();
		if (topics.isEmpty()) {
			throw new IllegalStateException("Preview engine consumer topics are not configured: " + CONSUMER_TOPICS);
		}
		for (int i = 0; i < threadCount; i++) {
			Thread thread = new Thread(() -> consume(topics), consumerGroupName + "-" + i);
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void consume(List<String> topics) {
		while (!Thread.currentThread().isInterrupted()) {
			for (String topic : topics) {
				List<PreviewEngineMessageQueue.Message> messages = new ArrayList<>();
				try {
					PreviewEngineMessageQueue.Message first = PreviewEngineMessageQueue.poll(topic, 200, TimeUnit.MILLISECONDS);
					if (first == null) {
						continue;
					}
					messages.add(first);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
				PreviewEngineMessageQueue.drainTo(topic, messages);
				deliver(topic, messages);
			}
		}
	}

	private void deliver(String topic, List<PreviewEngineMessageQueue.Message> messages) {
		List<ConversionEventProto.ConversionEvent> events = new ArrayList<>();
		for (PreviewEngineMessageQueue.Message message : messages) {
			try {
				events.add(ConversionEventProto.ConversionEvent.parseFrom(message.value()));
			} catch (InvalidProtocolBufferException e) {
				LOG.log(Level.WARNING, "Dropping unparsable preview engine event from topic " + topic + " with key " + message.key(), e);
			}
		}
		try {
			if (events.size() == 1) {
				handler.handlePreviewEngineCallBack(events.get(0));
			} else if (!events.isEmpty()) {
				handler.handlePreviewEngineCallBack(events);
			}
		} catch (RuntimeException e) {
			LOG.log(Level.SEVERE, "Preview engine event handler failed for topic " + topic, e);
		}
	}
}
