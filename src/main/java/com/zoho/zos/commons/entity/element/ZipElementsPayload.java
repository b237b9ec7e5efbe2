/*
 * Reads the parameters of a zip request from a JSON payload. The payload is wrapped once through
 * the Builder and then queried lazily by the getters, so a missing or malformed field only fails
 * when its getter is called. Bucket and container names must be present and non-empty. The element
 * keys and prefixes must be arrays of strings; when both are empty or absent, the whole container
 * is zipped. The decryption id and client key are required only when decryption is requested, and
 * isDecryptionIdExist lets callers check the id before fetching it.
 */
package com.zoho.zos.commons.entity.element;

import com.zoho.zos.sdk.application.exception.ZOSException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZipElementsPayload {

	private ZipElementsHandler elementHandler = null;
	private JSONObject jsonPayload;
	
	public ZipElementsHandler getElementHandler() {
		return elementHandler;
	}
	
	/**
	 * Copies the builder's handler and payload reference; nothing in the payload is checked at
	 * this point.
	 */
	private ZipElementsPayload(Builder builder) {
		this.elementHandler = builder.elementHandler;
		this.jsonPayload = builder.jsonPayload;
	}
	
	public static class Builder {

		private ZipElementsHandler elementHandler = null;
		private JSONObject jsonPayload;
		
		public Builder(JSONObject jsonPayload) {
			this.jsonPayload = jsonPayload;
		}
		
		public Builder withElementHandler(ZipElementsHandler handler) {
			this.elementHandler = handler;
			return this;
		}
		
		/**
		 * Performs no validation, so a payload without required keys still builds and fails later
		 * in the getter that needs the key.
		 */
		public ZipElementsPayload build() throws ZOSException {
			return new ZipElementsPayload(this);
		}
	}
	
	public String getBucketName() throws ZOSException {
		// The org.json getString throws a JSONException when the key is absent, before the
		// emptiness check runs; a present but empty value is rejected with INVALID_PARAMS.
		String bucketName = jsonPayload.getString("bucketName");
		if(bucketName == null || bucketName.isEmpty()) {
			throw new ZOSException("Bucket name is not present in payload", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		return bucketName;
	}
	
	public String getContainerName() throws ZOSException {
		String containerName = jsonPayload.getString("container");
		if(containerName == null || containerName.isEmpty()) {
			throw new ZOSException("ContainerName is not in payload", ZOSException.ErrorCode.INVALID_PARAMS);
		}
		return containerName;
	}
	
	public String getContainerVersion() throws ZOSException {
		// Returns null when the key is absent, so a missing version is not an error here.
		return jsonPayload.optString("containerVersion", null);
	}
	
	/**
	 * Both keys default to an empty array when absent or not an array; for example {"elements":[]}
	 * with no prefix gives true, while {"prefix":["a/"]} gives false.
	 */
	public boolean isZipAllElements() {
		JSONArray elementsArray = jsonPayload.optJSONArray("elements", new JSONArray());
		JSONArray prefixArray = jsonPayload.optJSONArray("prefix", new JSONArray());
		if(elementsArray.isEmpty() && prefixArray.isEmpty()) {
			return true;
		}
		return false;
	}
	
	public List<String> getElementKeys() throws ZOSException {
		return fetchStringListForTheKey("elements");
	}
	
	public List<String> getPrefixes() throws ZOSException {
		return fetchStringListForTheKey("prefix");
	}
	
	/**
	 * A key that is absent yields an empty list, but a key that is present with a non-array value
	 * is rejected with an INVALID_PARAMS message naming that key.
	 */
	private List<String> fetchStringListForTheKey(String jsonKey) throws ZOSException {
		if(!jsonPayload.has(jsonKey)) {
			return new ArrayList<>();
		}
		JSONArray paramsArray = jsonPayload.optJSONArray(jsonKey);
		if(paramsArray == null) {
			if(jsonKey.equals("elements")) {
				throw new ZOSException("Elements key should be an array", ZOSException.ErrorCode.INVALID_PARAMS);
			}
			else if(jsonKey.equals("prefix")) {
				throw new ZOSException("Prefix values should be an array", ZOSException.ErrorCode.INVALID_PARAMS);
			}
		}
		List<String> paramsList = new ArrayList<>();
		
		// Entries are read by index with optString and added in the same order as the JSON array.
		for(int i = 0; i < paramsArray.length(); i++) {
			String paramValue = paramsArray.optString(i);
			if(paramValue == null) {
				if(jsonKey.equals("elements")) {
					throw new ZOSException("Each entry should be a string in elements key list", ZOSException.ErrorCode.INVALID_PARAMS);
				}
				else if(jsonKey.equals("prefix")) {
					throw new ZOSException("Each entry should be a string in prefix list", ZOSException.ErrorCode.INVALID_PARAMS);
				}
			}
			paramsList.add(paramValue);
		}
		return paramsList;
	}
	
	public long getDecryptionId() throws ZOSException {
		// The sentinel -1 is returned when the key is absent or not numeric, so a payload that
		// literally holds -1 is treated the same as one with no id.
		long decryptionId = jsonPayload.optLong("decryptionId", -1L);
		if (decryptionId == -1L) {
			throw new ZOSException("Error decrypting file :: Invalid decryption key", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
		}
		return decryptionId;
	}
	
	public boolean isDecryptionIdExist() {
		// Uses the same -1 sentinel as getDecryptionId; calling this first avoids the
		// OBJECT_IS_ENCRYPTED exception when decryption is optional.
		return (jsonPayload.optLong("decryptionId", -1L) != -1L);
	}
	
	public String getDecryptionCSK() throws ZOSException {
		// The null default makes an absent key fail with OBJECT_IS_ENCRYPTED; a present empty
		// string passes through unchanged.
		String clientDecryptionKey = jsonPayload.optString("decryptionCSK", null);
		if (clientDecryptionKey == null) {
			throw new ZOSException("Error decrypting file :: Invalid decryption key", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
		}
		return clientDecryptionKey;
	}
}
