/*
 * Holds bucket, container and version names, an object key and owner, three boolean flags, an
 * expiry and a client type, all copied once from a fluent Builder. The decryption id and key are
 * given as functions of a ZOSElement rather than fixed values, so each element can resolve its
 * own. Unset builder fields default to null or false, while ttl and enterpriseClientType default
 * to -1. Nothing here validates the values.
 */
package com.zoho.zos.commons.entity.element;

import java.util.function.Function;

public class CombineAllElementsParams {
    private final String bucketName;
	private final String containerName;
	private final String containerVersion;
	private final String objectKey;
	private final String owner;
	private final boolean overwrite;
	/**
	 * Not final like the other fields, but only the constructor writes it and the class has no
	 * setter for it, so it does not change after construction.
	 */
	private boolean retrieveContainerMetadata;
	/**
	 * Each provider maps one ZOSElement to its decryption id or key; it is null when never set on
	 * the builder.
	 */
	private final Function<ZOSElement, Long> decryptionIdProvider;
	private final Function<ZOSElement, String> decryptionCskProvider;
	private final boolean compress;
	private final long ttl;
	private final int enterpriseClientType;

	/**
	 * Copies every builder field; build() calls this, but the public constructor also accepts a
	 * Builder directly.
	 */
	public CombineAllElementsParams(Builder builder) {
		containerName = builder.containerName;
		bucketName = builder.bucketName;
		containerVersion = builder.containerVersion;
		objectKey = builder.objectKey;
		owner = builder.owner;
		overwrite = builder.overwrite;
		decryptionIdProvider = builder.decryptionIdProvider;
		decryptionCskProvider = builder.decryptionCskProvider;
		compress = builder.compress;
		retrieveContainerMetadata = builder.retrieveContainerMetadata;
		ttl = builder.ttl;
		enterpriseClientType = builder.enterpriseClientType;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getContainerName() {
		return containerName;
	}

	public String getContainerVersion() {
		return containerVersion;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public String getOwner() {
		return owner;
	}

	public Function<ZOSElement, Long> getDecryptionIdProvider() {
		return decryptionIdProvider;
	}

	public Function<ZOSElement, String> getDecryptionCskProvider() {
		return decryptionCskProvider;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public boolean isCompress() {
		return compress;
	}

	public boolean isRetrieveContainerMetadata() {
		return retrieveContainerMetadata;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Returns the value stored by Builder.setObjectExpiration, since the builder has no ttl-named
	 * setter; it is -1 when that was never called.
	 */
	public long getTtl() {
		return ttl;
	}

	public int getEnterpriseClientType() {
		return enterpriseClientType;
	}

	public final static class Builder {
		private String bucketName;
		private String containerName;
		private String containerVersion;
		private String objectKey;
		private String owner;
		private boolean overwrite;
		private Function<ZOSElement, Long> decryptionIdProvider;
		private Function<ZOSElement, String> decryptionCskProvider;
		private boolean compress;
		private boolean retrieveContainerMetadata;
		/**
		 * With these -1 defaults, getTtl and getEnterpriseClientType report -1 unless
		 * setObjectExpiration or withEnterpriseClientType was called.
		 */
		private long ttl = -1;
		private int enterpriseClientType = -1;

		public Builder withBucketName(String bucketName) {
			this.bucketName = bucketName;
			return this;
		}

		public Builder withContainerName(String containerName) {
			this.containerName = containerName;
			return this;
		}

		public Builder withDecryptionIdProvider(Function<ZOSElement, Long> decryptionIdProvider) {
			this.decryptionIdProvider = decryptionIdProvider;
			return this;
		}

		public Builder withDecryptionCskProvider(Function<ZOSElement, String> decryptionCskProvider) {
			this.decryptionCskProvider = decryptionCskProvider;
			return this;
		}

		public Builder withContainerVersion(String containerVersion) {
			this.containerVersion = containerVersion;
			return this;
		}

		public Builder withObjectKey(String objectKey) {
			this.objectKey = objectKey;
			return this;
		}

		public Builder withOwner(String owner) {
			this.owner = owner;
			return this;
		}

		/**
		 * Boolean options use a set prefix while the other options use with; both forms return the
		 * same builder for chaining.
		 */
		public Builder setOverwrite(boolean overwrite) {
			this.overwrite = overwrite;
			return this;
		}

		public Builder setCompress(boolean compress) {
			this.compress = compress;
			return this;
		}

		public Builder setRetrieveContainerMetadata(boolean retrieveContainerMetadata) {
			this.retrieveContainerMetadata = retrieveContainerMetadata;
			return this;
		}
		
		public Builder setObjectExpiration(long ttl) {
			this.ttl = ttl;
			return this;
		}

		public Builder withEnterpriseClientType(int enterpriseClientType) {
			this.enterpriseClientType = enterpriseClientType;
			return this;

		}

		public CombineAllElementsParams build() {
			return new CombineAllElementsParams(this);
		}

	}
}
