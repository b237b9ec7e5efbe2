/*
 * Immutable inputs for updating an object's user metadata, assembled through a Builder whose build
 * call validates them. The bucket is named either by a ZOSBucket or by a plain bucketName, never
 * both, and the object key is mandatory. userMetadata and version are passed through unchecked.
 */
package com.zoho.zos.sdk.models;

import com.zoho.stratus.util.Strings;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;

public class UpdateUserMetadataParams {
    private final ZOSBucket bucket;
    private final String bucketName;
    private final String key;
    private final String userMetadata;
    private final String version;

    private UpdateUserMetadataParams(UpdateUserMetadataParams.Builder builder) {
        this.bucket = builder.bucket;
        this.bucketName = builder.bucketName;
        this.key = builder.key;
        this.userMetadata = builder.userMetadata;
        this.version = builder.version;
    }

    public ZOSBucket getBucket() {
        return bucket;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public String getUserMetadata() {
        return userMetadata;
    }

    public String getVersion() {
        return version;
    }

    public static UpdateUserMetadataParams.Builder builder() {
        return new UpdateUserMetadataParams.Builder();
    }

    public static class Builder {
        private ZOSBucket bucket;
        private String bucketName;
        private String key;
        private String userMetadata;
        private String version;

        private Builder() {}

        public UpdateUserMetadataParams.Builder withBucket(ZOSBucket bucket) {
            this.bucket = bucket;
            return this;
        }

        public UpdateUserMetadataParams.Builder withBucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public UpdateUserMetadataParams.Builder withKey(String key) {
            this.key = key;
            return this;
        }

        public UpdateUserMetadataParams.Builder withUserMetadata(String userMetadata) {
            this.userMetadata = userMetadata;
            return this;
        }

        public UpdateUserMetadataParams.Builder withVersion(String version) {
            this.version = version;
            return this;
        }

        public UpdateUserMetadataParams build() {
            // A ZOSBucket with a null or empty name counts as no bucket. For example, a bucket
            // with an empty name plus bucketName "photos" passes, but a null bucket with an empty
            // bucketName throws.
            if (bucket == null || Strings.isNullOrEmpty(bucket.getName())) {
				if (Strings.isNullOrEmpty(bucketName)) {
					throw new IllegalArgumentException(
							"Either 'ZOSBucket' instance or atleast 'bucketName' is required to identify the bucket");
				}
			} else if (Strings.hasLength(bucketName)) {
				// Reached when the bucket has a real name and bucketName is also non-empty. For
				// example, a bucket named "photos" plus bucketName "photos" still throws, even
				// though the two agree.
				throw new IllegalArgumentException(
						"Cannot accept both the 'ZOSBucket' and 'bucketName' params in a single time");
			}

			// Checked after the bucket rules, so a request missing both the bucket and the key
			// reports the bucket error first.
			if(Strings.isNullOrEmpty(key)) {
                throw new IllegalArgumentException("'key' is required for updating object user metadata");
            }

            return new UpdateUserMetadataParams(this);
        }
    }
}
