package com.zoho.stratus.bridge;

import java.util.List;

/**
 * Stand-in for the storage-server protocol's container answer: the messages of a container's
 * elements.
 */
public class ContainerPayload {

	private List<MetadataMessage> metadataMessages;

	public List<MetadataMessage> getMetadataMessages() {
		return metadataMessages;
	}

	public void setMetadataMessages(List<MetadataMessage> metadataMessages) {
		this.metadataMessages = metadataMessages;
	}
}
