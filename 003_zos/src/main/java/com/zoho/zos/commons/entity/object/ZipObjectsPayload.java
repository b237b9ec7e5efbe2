/*
 * Wraps a JSON request body and reads the zip parameters from it on demand. Each field is checked
 * when its getter is called, not when the payload is built. A Builder takes the JSON and an
 * optional ZipObjectsHandler filter. ZipObjects calls the getters while collecting and decrypting
 * objects.
 */
package com.zoho.zos.commons.entity.object;

import com.zoho.zos.sdk.application.exception.ZOSException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZipObjectsPayload
{
	/**
	 * Null means ZipObjects keeps every object it finds.
	 */
	private ZipObjectsHandler	objectHandler	= null;
	private JSONObject			jsonPayload;

	public ZipObjectsHandler getObjectHandler()
	{
		return objectHandler;
	}

	private ZipObjectsPayload(Builder builder)
	{
		objectHandler = builder.objectHandler;
		jsonPayload = builder.jsonPayload;
	}

	/**
	 * build does no validation, so a bad field only shows up when its getter runs.
	 */
	public static class Builder
	{
		private ZipObjectsHandler	objectHandler	= null;

		private JSONObject			jsonPayload;

		public Builder(JSONObject jsonPayload)
		{
			this.jsonPayload = jsonPayload;

		}

		public Builder withObjectHandler(ZipObjectsHandler objectHandler)
		{
			this.objectHandler = objectHandler;
			return this;
		}

		public ZipObjectsPayload build()
		{
			return new ZipObjectsPayload(this);
		}
	}

	public String getBucketName() throws ZOSException
	{
		String bucketName = jsonPayload.getString("bucketName");

		if (bucketName == null)
		{
			throw new ZOSException("Bucket name is not present in payload", ZOSException.ErrorCode.INVALID_PARAMS);
		}

		return bucketName;
	}

	/**
	 * An absent objects field gives an empty list. Otherwise it must be an array of JSON objects,
	 * whose key values are collected in order; for example, [{"key":"a"},{"key":"b"}] gives [a,
	 * b].
	 */
	public List<String> getObjectKeys() throws Exception
	{

		if (!jsonPayload.has("objects"))
		{
			return new ArrayList<String>();
		}

		JSONArray objectsArray = jsonPayload.optJSONArray("objects");

		if (objectsArray == null)
		{
			throw new ZOSException("Objects key should be an array", ZOSException.ErrorCode.INVALID_PARAMS);
		}

		List<String> objectKeys = new ArrayList<String>();

		for (int i = 0; i < objectsArray.length(); i++)
		{

			JSONObject objectNode = objectsArray.optJSONObject(i);

			if (objectNode == null)
			{
				throw new ZOSException("Each entry should be an object", ZOSException.ErrorCode.INVALID_PARAMS);
			}

			String objectKey = objectNode.optString("key");

			if (objectKey == null)
			{
				throw new ZOSException("Key should be present", ZOSException.ErrorCode.INVALID_PARAMS);
			}

			objectKeys.add(objectKey);
		}

		return objectKeys;
	}

	/**
	 * Follows the same pattern as getObjectKeys: an absent prefix field gives an empty list,
	 * otherwise each array entry is read with optString.
	 */
	public List<String> getPrefixes() throws Exception
	{
		if (!jsonPayload.has("prefix"))
		{
			return new ArrayList<String>();
		}

		JSONArray prefixArray = jsonPayload.optJSONArray("prefix");

		if (prefixArray == null)
		{
			throw new ZOSException("Prefix key should be an array", ZOSException.ErrorCode.INVALID_PARAMS);
		}

		List<String> prefixes = new ArrayList<String>();

		for (int i = 0; i < prefixArray.length(); i++)
		{
			String prefix = prefixArray.optString(i);

			if (prefix == null)
			{
				throw new ZOSException("Each entry should be a string in prefix", ZOSException.ErrorCode.INVALID_PARAMS);
			}

			prefixes.add(prefix);
		}

		return prefixes;
	}

	public long getDecryptionId() throws ZOSException
	{

		// -1 marks the field as absent, so a payload that really sends decryptionId -1 is refused
		// as well.
		long decryptionId = jsonPayload.optLong("decryptionId", -1);

		if (decryptionId == -1)
		{
			throw new ZOSException("Error decrypting file :: Invalid decryption key", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
		}

		return decryptionId;
	}

	public String getDecryptionCSK() throws ZOSException
	{
		// The null default lets an absent decryptionCSK be told apart from a present value.
		String clientDecryptionKey = jsonPayload.optString("decryptionCSK", null);

		if (clientDecryptionKey == null)
		{
			throw new ZOSException("Error decrypting file :: Invalid decryption key", ZOSException.ErrorCode.OBJECT_IS_ENCRYPTED);
		}

		return clientDecryptionKey;
	}

}
