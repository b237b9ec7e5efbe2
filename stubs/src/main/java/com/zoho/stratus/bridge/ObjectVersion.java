package com.zoho.stratus.bridge;

/**
 * Stand-in for the storage-server protocol's object reference: a key and a version (empty for
 * none).
 */
public class ObjectVersion {

	private String key;
	private String version;

	private ObjectVersion() {
	}

	public ObjectVersion(String key, String version) {
		this.key = key;
		this.version = version;
	}

	public String getKey() {
		return key;
	}

	public String getVersion() {
		return version;
	}
}
