/*
 * Holds the immutable parameters for fetching a single object. Values are set through the Builder,
 * whose string setters reject blank input at the time they are called. Setters that are never
 * called leave their strings null. The decryption id starts at -1 and metadata retrieval starts
 * off.
 */
package com.zoho.zos.commons.entity.object;

import com.zoho.zos.sdk.application.pojo.cors.Validate;

public class GetObjectParams {

	private final String bucketName;
	private final String key;
	private final String version;
	private final String decryptionCSK;
	/**
	 * Stays -1 unless setDecryptionId is called, so -1 marks that no id was given.
	 */
	private final long decryptionId;
	private final boolean retrieveMeta;

	private GetObjectParams(Builder builder) {
		this.bucketName = builder.bucketName;
		this.key = builder.key;
		this.version = builder.version;
		this.decryptionCSK = builder.decryptionCSK;
		this.decryptionId = builder.decryptionId;
		this.retrieveMeta = builder.retrieveMeta;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getKey() {
		return key;
	}

	public String getVersion() {
		return version;
	}

	public String getDecryptionCSK() {
		return decryptionCSK;
	}

	public long getDecryptionId() {
		return decryptionId;
	}

	public boolean isRetrieveMeta() {
		return retrieveMeta;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private String bucketName;
		private String key;
		private String version;
		private String decryptionCSK;
		private long decryptionId;
		private boolean retrieveMeta;

		private Builder() {
			this.decryptionId = -1;
			this.retrieveMeta = false;
		}

		public Builder setBucketName(String bucketName) {
			// Validate.paramNotBlank rejects a blank value as soon as the setter runs; the same
			// check guards each of the other string setters.
			Validate.paramNotBlank(bucketName, "bucketName");
			this.bucketName = bucketName;
			return this;
		}

		public Builder setKey(String key) {
			Validate.paramNotBlank(key, "key");
			this.key = key;
			return this;
		}

		public Builder setVersion(String version) {
			Validate.paramNotBlank(version, "version");
			this.version = version;
			return this;
		}

		public Builder setDecryptionCSK(String decryptionCSK) {
			Validate.paramNotBlank(decryptionCSK, "decryptionCSK");
			this.decryptionCSK = decryptionCSK;
			return this;
		}

		/**
		 * Accepts any value, including -1, without validation.
		 */
		public Builder setDecryptionId(long decryptionId) {
			this.decryptionId = decryptionId;
			return this;
		}

		public Builder setRetrieveMeta(boolean retrieveMeta) {
			this.retrieveMeta = retrieveMeta;
			return this;
		}

		/**
		 * Does not check that bucketName or key were set, so a built instance may hold nulls.
		 */
		public GetObjectParams build() {
			return new GetObjectParams(this);
		}
	}
}
