package com.zoho.stratus.bridge;

import java.util.List;

/**
 * Stand-in for the storage-server protocol's zip body: as a request, the objects and prefixes to
 * zip, the index window, a time bound and whether only top versions count; as an answer, the
 * messages of the objects to zip and the index reached.
 */
public class ZipPayLoad {

	private List<ObjectVersion> objects;
	private List<String> prefixes;
	private int startIndex;
	private int lastIndex;
	private long beforeTimeStamp;
	private boolean zipTopVersions;
	private List<MetadataMessage> metadataMessages;

	public List<ObjectVersion> getObjects() {
		return objects;
	}

	public void setObjects(List<ObjectVersion> objects) {
		this.objects = objects;
	}

	public List<String> getPrefixes() {
		return prefixes;
	}

	public void setPrefixes(List<String> prefixes) {
		this.prefixes = prefixes;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getLastIndex() {
		return lastIndex;
	}

	public void setLastIndex(int lastIndex) {
		this.lastIndex = lastIndex;
	}

	public long getBeforeTimeStamp() {
		return beforeTimeStamp;
	}

	public void setBeforeTimeStamp(long beforeTimeStamp) {
		this.beforeTimeStamp = beforeTimeStamp;
	}

	public boolean isZipTopVersions() {
		return zipTopVersions;
	}

	public void setZipTopVersions(boolean zipTopVersions) {
		this.zipTopVersions = zipTopVersions;
	}

	public List<MetadataMessage> getMetadataMessages() {
		return metadataMessages;
	}

	public void setMetadataMessages(List<MetadataMessage> metadataMessages) {
		this.metadataMessages = metadataMessages;
	}
}
