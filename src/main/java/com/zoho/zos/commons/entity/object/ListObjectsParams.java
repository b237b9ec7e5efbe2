/*
 * Holds the immutable parameters for listing a bucket's objects: filters, sort order, paging
 * window, time bounds and a metadata flag. The Builder supplies defaults and plain chainable
 * setters. toBuilder copies an existing instance back into a Builder so a caller can change a few
 * fields, such as the continuation token for the next page, and build a new request.
 */
package com.zoho.zos.commons.entity.object;

import com.zoho.zos.sdk.application.SortCriterion;

public class ListObjectsParams {

	private final String bucketName;
	private final String prefix;
	/**
	 * Null by default because the Builder constructor never sets it.
	 */
	private final String continuationToken;
	private final SortCriterion sortBy;
	private final String contains;
	private final int startAt;
	private final int numberOfKeys;
	private final long afterEpochMilli;
	private final long beforeEpochMilli;
	private final boolean ascendingSort;
	private final boolean retrieveMetadata;

	/**
	 * Copies each builder field, so changing the builder after build does not affect this
	 * instance.
	 */
	private ListObjectsParams(Builder builder) {
		this.bucketName = builder.bucketName;
		this.prefix = builder.prefix;
		this.continuationToken = builder.continuationToken;
		this.sortBy = builder.sortBy;
		this.contains = builder.contains;
		this.startAt = builder.startAt;
		this.numberOfKeys = builder.numberOfKeys;
		this.afterEpochMilli = builder.afterEpochMilli;
		this.beforeEpochMilli = builder.beforeEpochMilli;
		this.ascendingSort = builder.ascendingSort;
		this.retrieveMetadata = builder.retrieveMetadata;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getContinuationToken() {
		return continuationToken;
	}

	public SortCriterion getSortBy() {
		return sortBy;
	}

	public String getContains() {
		return contains;
	}

	public int getStartAt() {
		return startAt;
	}

	public int getNumberOfKeys() {
		return numberOfKeys;
	}

	public long getAfterEpochMilli() {
		return afterEpochMilli;
	}

	public long getBeforeEpochMilli() {
		return beforeEpochMilli;
	}

	public boolean isAscendingSort() {
		return ascendingSort;
	}

	public boolean isRetrieveMetadata() {
		return retrieveMetadata;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * A fresh Builder starts with the defaults and then has every field overwritten, so
	 * params.toBuilder().withContinuationToken(t).build() keeps the bucket, prefix, sort and
	 * limits and changes only the token.
	 */
	public Builder toBuilder() {
		Builder builder = new Builder();
		builder.bucketName = this.bucketName;
		builder.prefix = this.prefix;
		builder.continuationToken = this.continuationToken;
		builder.sortBy = this.sortBy;
		builder.contains = this.contains;
		builder.startAt = this.startAt;
		builder.afterEpochMilli = this.afterEpochMilli;
		builder.beforeEpochMilli = this.beforeEpochMilli;
		builder.numberOfKeys = this.numberOfKeys;
		builder.ascendingSort = this.ascendingSort;
		builder.retrieveMetadata = this.retrieveMetadata;
		return builder;
	}

	/**
	 * No setter validates its input, so null, negative or zero values pass straight into the built
	 * instance.
	 */
	public static final class Builder {
		private String bucketName;
		private String prefix;
		private String continuationToken;
		private SortCriterion sortBy;
		private String contains;
		private int startAt;
		private int numberOfKeys;
		private long afterEpochMilli;
		private long beforeEpochMilli;
		private boolean ascendingSort;
		private boolean retrieveMetadata;

		/**
		 * Defaults: empty prefix and contains, sort by created ascending, startAt 0 (the first row),
		 * up to 1000 keys, both epoch bounds 0, and no metadata.
		 */
		private Builder() {
			this.prefix = "";
			this.sortBy = SortCriterion.created;
			this.contains = "";
			this.startAt = 0;
			this.numberOfKeys = 1000;
			this.afterEpochMilli = 0L;
			this.beforeEpochMilli = 0L;
			this.ascendingSort = true;
			this.retrieveMetadata = false;
		}

		/**
		 * Has no default; bucketName stays null unless this is called.
		 */
		public Builder withBucketName(String bucketName) {
			this.bucketName = bucketName;
			return this;
		}

		public Builder withPrefix(String prefix) {
			this.prefix = prefix;
			return this;
		}

		public Builder withContinuationToken(String continuationToken) {
			this.continuationToken = continuationToken;
			return this;
		}

		public Builder withSortBy(SortCriterion sortBy) {
			this.sortBy = sortBy;
			return this;
		}

		public Builder setContains(String contains) {
			this.contains = contains;
			return this;
		}

		public Builder setStartAt(int startAt) {
			this.startAt = startAt;
			return this;
		}

		public Builder setNumberOfKeys(int numberOfKeys) {
			this.numberOfKeys = numberOfKeys;
			return this;
		}

		public Builder setAfterEpochMilli(long afterEpochMilli) {
			this.afterEpochMilli = afterEpochMilli;
			return this;
		}

		public Builder setBeforeEpochMilli(long beforeEpochMilli) {
			this.beforeEpochMilli = beforeEpochMilli;
			return this;
		}

		public Builder isAscendingSort(boolean ascendingSort) {
			this.ascendingSort = ascendingSort;
			return this;
		}

		public Builder setRetrieveMetadata(boolean retrieveMetadata) {
			this.retrieveMetadata = retrieveMetadata;
			return this;
		}

		/**
		 * Builds without checking that a bucket name was given.
		 */
		public ListObjectsParams build() {
			return new ListObjectsParams(this);
		}
	}
}
