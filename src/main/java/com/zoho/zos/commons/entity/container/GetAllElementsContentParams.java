/*
 * Holds a bucket name, a container name and version, decryption values and a list-reordering
 * function in fields fixed at construction. The values are copied once from a fluent Builder, and
 * nothing here validates them. Fields left unset on the builder stay null, except decryptionId,
 * which defaults to -1. The order provider is only stored as a function from element list to
 * element list; applying it is up to the consumer.
 */
package com.zoho.zos.commons.entity.container;

import com.zoho.zos.commons.entity.element.ZOSElement;

import java.util.List;
import java.util.function.Function;

public class GetAllElementsContentParams {
	private final String bucketName;
	private final String containerName;
	private final String containerVersion;
	private final String decryptionCSK;
	private final long decryptionId;
	private final Function<List<ZOSElement>, List<ZOSElement>> orderProvider;

	/**
	 * Copies each builder field, so later builder calls do not change this object; build() is the
	 * usual way in, but the public constructor accepts any Builder directly.
	 */
	public GetAllElementsContentParams(Builder builder) {
		bucketName = builder.bucketName;
		containerName = builder.containerName;
		containerVersion = builder.containerVersion;
		decryptionCSK = builder.decryptionCSK;
		decryptionId = builder.decryptionId;
		orderProvider = builder.orderProvider;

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
	
	public long getDecryptionId() {
		return decryptionId;
	}

	public String getDecryptionCSK() {
		return decryptionCSK;
	}

	public Function<List<ZOSElement>, List<ZOSElement>> getOrderProvider() {
		return orderProvider;
	}

	public static Builder builder() {
		return new Builder();
	}

	public final static class Builder {
		private String bucketName;
		private String containerName;
		private String containerVersion;
		private String decryptionCSK;
		/**
		 * getDecryptionId returns -1 when withDecryptionId is never called, so a consumer cannot
		 * tell an explicit -1 from an unset id.
		 */
		private long decryptionId = -1;
		private Function<List<ZOSElement>, List<ZOSElement>> orderProvider;

		public Builder withBucketName(String bucketName) {
			this.bucketName = bucketName;
			return this;
		}

		public Builder withContainerName(String containerName) {
			this.containerName = containerName;
			return this;
		}

		public Builder withContainerVersion(String containerVersion) {
			this.containerVersion = containerVersion;
			return this;
		}

		public Builder withDecryptionCSK(String decryptionCSK) {
			this.decryptionCSK = decryptionCSK;
			return this;
		}

		public Builder withDecryptionId(long decryptionId) {
			this.decryptionId = decryptionId;
			return this;
		}

		public Builder withOrderProvider(Function<List<ZOSElement>, List<ZOSElement>> orderProvider) {
			this.orderProvider = orderProvider;
			return this;
		}

		/**
		 * Each call snapshots the builder's current values into a new object, so one builder can
		 * produce several differing instances.
		 */
		public GetAllElementsContentParams build() {
			return new GetAllElementsContentParams(this);
		}
	}
}
